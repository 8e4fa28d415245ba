// Filter shader for draw(): mirrors the left half of the centred height x height square onto its
// right half and leaves every other pixel as it is, as the CPU branch beside filter() does.
#ifdef GL_ES
precision mediump float;
#endif

#define PROCESSING_TEXTURE_SHADER

uniform sampler2D texture;
uniform vec2 texOffset;

varying vec4 vertColor;
varying vec4 vertTexCoord;

void main() {
  vec2 size = floor(1.0 / texOffset + 0.5);
  // Sample texel centres, as the CPU branch copies whole pixels.
  float column = floor(gl_FragCoord.x);
  float offset = floor((size.x - size.y) / 2.0);
  if (column >= size.x - offset - floor(size.y / 2.0) && column < size.x - offset) {
    column = size.x - 1.0 - column;
  }
  vec2 st = vec2(column + 0.5, floor(vertTexCoord.t * size.y) + 0.5) * texOffset;
  gl_FragColor = texture2D(texture, st) * vertColor;
}
