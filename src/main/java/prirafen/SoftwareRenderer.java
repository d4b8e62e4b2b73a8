/*
 * Rasterises triangles, lines and points into an int colour buffer with a depth buffer, and acts
 * as the ImageProducer that turns each finished frame into an AWT image. A frame runs through
 * render: it resolves the antialias and filter modes, sizes the buffers in updateResolution,
 * resets them in clearBuffers, runs the scene's two renderScene passes, and ends in flush, which
 * downsamples when antialiasing and pushes the pixels to the image consumer. drawFace scales and
 * copies its vertices, clips them against the near plane and the buffer edges using pooled
 * ping-pong arrays, and splits the result into a fan of triangles. Each triangle gets plane
 * gradients from setupGradients, after which drawTriangleSpans walks two edges row by row and
 * calls one of three span fillers. Per-object material state from setupObject and per-triangle
 * gradient and edge state are shared through fields, so the call order setupObject,
 * setupGradients, edge setup, spans has to hold.
 */
package prirafen;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

/**
 * Serves as a Canvas and an ImageProducer at once: frontImage is built from this producer, and
 * paint composites it with overlays into backImage before drawing that to the canvas.
 */
class SoftwareRenderer extends Canvas implements ImageProducer, RenderTarget {
	private prirafen3d scene;
	private boolean filtering;
	private boolean antialias = false;
	/**
	 * antialias is recomputed by render every frame; antialiasAvailable drops to false for good
	 * once the double-size buffers fail to allocate, and after that antialias requests fall back
	 * to normal resolution.
	 */
	private boolean antialiasAvailable = true;
	/**
	 * Factor from scene screen coordinates to buffer pixels: 2 when antialiasing, 0.5 at half
	 * resolution, otherwise 1. drawFace, drawLine and drawPoint multiply incoming positions and
	 * recipZ by it.
	 */
	private float resolutionScale = 1.0f;
	private float nearPlane;
	/**
	 * Multiplies recipZ on the way in (set to 0.01 in updateResolution). Spans turn recipZ into
	 * depth as 65536 / recipZ, so depth grows with distance and the smaller value wins the depth
	 * test.
	 */
	private float depthScale;
	private float focalLength;
	private float centerX;
	private float centerY;
	private int bufferWidth;
	private int bufferHeight;
	private int pixelCount;
	/**
	 * Packed pixels, row-major with stride bufferWidth. Outside render it is the array allocated
	 * in initialize; during an antialiased frame it is swapped with prevColorBuffer, which holds
	 * the double-size array.
	 */
	private int[] colorBuffer;
	/**
	 * Scene backdrop at view size; clearBuffers copies, subsamples or replicates it into
	 * colorBuffer at the start of every frame.
	 */
	private int[] background;
	/**
	 * One depth per pixel, reset to Integer.MAX_VALUE each frame. Faces draw where their depth is
	 * strictly below the stored value; lines use <=.
	 */
	private int[] depthBuffer;
	/**
	 * Swap partners used only when antialiasing, allocated on first use with four times the view
	 * pixel count.
	 */
	private int[] prevColorBuffer;
	private int[] prevDepthBuffer;
	private boolean textured;
	private boolean shaded;
	/**
	 * Per-object flags copied by setupObject; together they choose the span routine and which of
	 * its inner loops runs.
	 */
	private boolean opaque = true;
	/**
	 * Texture addressing for a square texture, chosen by setupObject from its texel count: texMask
	 * keeps the integer part of a 16.16 coordinate, texShift moves V's masked bits to row
	 * position, and texScale (size - 1) turns u and v in 0..1 into texels.
	 */
	private int texMask;
	private int texShift;
	private float texScale;
	private int clipFlag;
	private int diffuseRed;
	private int diffuseGreen;
	private int diffuseBlue;
	private int fillColor;
	private int addRed;
	private int addGreen;
	private int addBlue;
	private int[] texels;
	/**
	 * Added to an 8-bit channel to index shadeLut, so each acts as a factor f stored as f << 8 and
	 * yields channel * f / 255. shadeOffset weights the pixel already in the buffer and tintOffset
	 * the new colour.
	 */
	private int shadeOffset;
	private int tintOffset;
	Vertex vertexA = new Vertex();
	Vertex vertexB = new Vertex();
	Vertex vertexC = new Vertex();
	/**
	 * reciprocals[n] = 1 / n, used to spread the last span block of 1 to 16 pixels; entry 0 is
	 * infinite but is never read, because a remainder of 0 returns before the lookup.
	 */
	private float[] reciprocals;
	// shadeLut[a + (b << 8)] == a * b / 255
	private int[] shadeLut;
	/**
	 * Per-pixel x and y derivatives of recipZ (H), uOverZ (I), vOverZ (J) and intensity (D),
	 * filled by setupGradients. All four are linear in screen space across a triangle, so the
	 * edges and spans step them by plain addition.
	 */
	private float gradHx;
	private float gradHy;
	private float gradIx;
	private float gradIy;
	private float gradJx;
	private float gradJy;
	private float gradDx;
	private float gradDy;
	/**
	 * Rounding bias added to the 16.16 texture coordinates and intensity: 32768 rounds to nearest,
	 * 32767 rounds just below it. setupGradients picks one per triangle.
	 */
	private long offsetI = 0L;
	private long offsetJ = 0L;
	private long offsetD = 0L;
	/**
	 * Gradient times 16: the change across one 16-pixel span block.
	 */
	private float stepH;
	private float stepI;
	private float stepJ;
	private float stepD;
	/**
	 * Walker for the edge where spans start: leftX is the first pixel column, leftDx, leftRem,
	 * leftDen and leftErr form an integer DDA, leftRowOffset is the row start in colorBuffer and
	 * leftRows the rows left. Each interpolant keeps its value at leftX, a per-row step and an
	 * extra step applied on a DDA carry.
	 */
	private int leftX;
	private int leftDx;
	private int leftRem;
	private int leftDen;
	private int leftErr;
	private int leftRowOffset;
	private int leftRows;
	private float leftH;
	private float leftHStep;
	private float leftHRowStep;
	private float leftI;
	private float leftIStep;
	private float leftIRowStep;
	private float leftJ;
	private float leftJStep;
	private float leftJRowStep;
	private float leftD;
	private float leftDStep;
	private float leftDRowStep;
	/**
	 * The same walker for the span end. It has no row offset because spans index from
	 * leftRowOffset, and the spans read rightH, rightI and rightJ only to finish the final block.
	 */
	private int rightX;
	private int rightDx;
	private int rightRem;
	private int rightDen;
	private int rightErr;
	private int rightRows;
	private float rightH;
	private float rightHStep;
	private float rightHRowStep;
	private float rightI;
	private float rightIStep;
	private float rightIRowStep;
	private float rightJ;
	private float rightJStep;
	private float rightJRowStep;
	private float rightD;
	private float rightDStep;
	private float rightDRowStep;
	/**
	 * Three-slot window for one fan triangle. drawTriangleSpans copies the vertex list after
	 * itself, so it needs 2 * count slots.
	 */
	private Vertex[] fanVertices = new Vertex[10];
	/**
	 * Clipping ping-pong: each clipper reads inputPoly and writes outputPoly, and callers swap the
	 * two between stages. Both always point at polyA or polyB, which hold 20 entries each.
	 */
	private Vertex[] inputPoly;
	private Vertex[] outputPoly;
	private Vertex[] polyA;
	private Vertex[] polyB;
	/**
	 * Preallocated vertices for clip intersections, one per boundary crossing over all stages of
	 * one primitive. clipPoolIndex is reset per primitive, so 20 crossings fit.
	 */
	private Vertex[] clipPool;
	private int clipPoolIndex;
	/**
	 * frontImage is produced by this object from colorBuffer. backImage is the view-size composite
	 * that paint draws to the canvas.
	 */
	private Image frontImage;
	private Image backImage;
	private Graphics backGraphics;
	private ImageConsumer consumer;
	private ColorModel colorModel;

	/**
	 * Keeps the part of the polygon with screenX >= 0 by walking every edge prev to cur. A sign
	 * change inserts an interpolated pool vertex, and every inside vertex is copied. Interpolating
	 * recipZ, uOverZ and vOverZ linearly in screen space is exact because those values are linear
	 * there. Example: prev.screenX = -2 and cur.screenX = 6 give ratio -2 / -8 = 0.25, so the new
	 * vertex lies a quarter of the way from prev. The caller drops the primitive when the returned
	 * count is below 3.
	 */
	private int clipLeft(int count) {
		Vertex prev = inputPoly[count - 1];
		float prevDist = prev.screenX;
		int prevInside = !(prevDist >= 0.0f) ? 0 : 1;
		int outCount = 0;
		for (int index = 0; index < count; index++) {
			Vertex cur = inputPoly[index];
			float curDist = cur.screenX;
			int curInside = !(curDist >= 0.0f) ? 0 : 1;
			// Only edges that cross the boundary produce an intersection, so a polygon that lies
			// wholly inside comes out with the same vertices and count.
			if ((prevInside ^ curInside) != 0) {
				float ratio = prevDist / (prevDist - curDist);
				Vertex clip = clipPool[clipPoolIndex++];
				clip.screenX = 0.0f;
				clip.screenY = prev.screenY + (cur.screenY - prev.screenY) * ratio;
				clip.recipZ = prev.recipZ + (cur.recipZ - prev.recipZ) * ratio;
				if (textured) {
					clip.uOverZ = prev.uOverZ + (cur.uOverZ - prev.uOverZ) * ratio;
					clip.vOverZ = prev.vOverZ + (cur.vOverZ - prev.vOverZ) * ratio;
				}
				if (shaded)
					clip.intensity = prev.intensity + (cur.intensity - prev.intensity) * ratio;
				outputPoly[outCount++] = clip;
			}
			if (curInside != 0)
				outputPoly[outCount++] = cur;
			prevInside = curInside;
			prev = cur;
			prevDist = curDist;
		}
		return outCount;
	}

	public void drawObject() {
	}

	/**
	 * Fills one row from leftX to rightX - 1 with bilinearly filtered texture, plain or shaded,
	 * opaque or translucent. u, v and depth come from 16.16 values that are exact at block starts;
	 * the final block of 1 to 16 pixels ends at the exact value one pixel before rightX. Opaque
	 * modes write depth, translucent ones only test it.
	 */
	private void drawSpanFilteredTexture() {
		int spanWidth = rightX - leftX;
		if (spanWidth <= 0)
			return;
		int pixelIndex = leftRowOffset + leftX;
		// Values one block ahead of leftX; each full block advances them by another 16 pixels'
		// worth.
		float recip = leftH + stepH;
		float iCoord = leftI + stepI;
		float jCoord = leftJ + stepJ;
		// 65536 / recipZ is both the 16.16 depth and the factor that turns uOverZ and vOverZ back
		// into u and v in 16.16.
		float fixedRecip = 65536.0f / leftH;
		float fixedI = leftI * fixedRecip;
		float fixedJ = leftJ * fixedRecip;
		// perspective-correct every 16 pixels, linear in between
		int blocks = spanWidth >> 4;
		int remainder = spanWidth & 0xF;
		// Bits 8..15 of tintOffset become the alpha byte of every written pixel; tintOffset = 128
		// << 8 gives 0x80000000.
		int tintAlpha = (tintOffset << 16) & 0xFF000000;
		int shadeFixed = 0;
		int shadeStep = 0;
		if (shaded) {
			shadeFixed = (int) (leftD * 65536.0f);
			shadeStep = (int) (gradDx * 65536.0f);
		}
		// A width that is a multiple of 16 makes its last full block the final block, so it ends
		// exactly at rightX - 1. Width 32, for example, gives one ordinary block and a final block
		// of 16.
		if (remainder == 0) {
			blocks--;
			remainder = 16;
		}
		int mask = texMask;
		int shift = texShift;
		// Texture width: (0x1F0000 >> 16) + 1 = 32 for a 1024-texel texture.
		int rowStride = (mask >> 16) + 1;
		int diagStride = rowStride + 1;
		// Texel count minus one, used to wrap neighbour indices: shift 11 gives (1 << 10) - 1 =
		// 1023.
		int texLimit = (1 << ((16 - shift) << 1)) - 1;
		boolean more = true;
		do {
			int pixelDepth;
			int texU;
			int texV;
			int depthStep;
			int dTexU;
			int dTexV;
			int spanEnd;
			if (blocks-- > 0) {
				float nextFixedRecip = 65536.0f / recip;
				float nextFixedI = iCoord * nextFixedRecip;
				float nextFixedJ = jCoord * nextFixedRecip;
				pixelDepth = (int) fixedRecip;
				// The 25-bit mask reduces the 16.16 coordinate modulo 512 texels, so negative or
				// large coordinates tile the texture before texMask picks the integer bits.
				texU = (int) ((long) (fixedI + offsetI) & 0x1FFFFFFL);
				texV = (int) ((long) (fixedJ + offsetJ) & 0x1FFFFFFL);
				// Change over the 16 pixels of the block, shifted right 4 to get the per-pixel
				// step.
				depthStep = (int) (nextFixedRecip - fixedRecip) >> 4;
				dTexU = (int) (nextFixedI - fixedI) >> 4;
				dTexV = (int) (nextFixedJ - fixedJ) >> 4;
				fixedRecip = nextFixedRecip;
				fixedI = nextFixedI;
				fixedJ = nextFixedJ;
				recip += stepH;
				iCoord += stepI;
				jCoord += stepJ;
				spanEnd = pixelIndex + 16;
			} else {
				if (remainder == 0)
					return;
				// Exact values at the last pixel of the span, rightX - 1.
				recip = rightH - gradHx;
				float nextFixedRecip = 65536.0f / recip;
				float nextFixedI = nextFixedRecip * (rightI - gradIx);
				float nextFixedJ = nextFixedRecip * (rightJ - gradJx);
				pixelDepth = (int) fixedRecip;
				texU = (int) ((long) (fixedI + offsetI) & 0x1FFFFFFL);
				texV = (int) ((long) (fixedJ + offsetJ) & 0x1FFFFFFL);
				// Spreads the change over the pixels left: a remainder of 5 uses reciprocals[5] =
				// 0.2.
				float scale = reciprocals[remainder];
				depthStep = (int) ((nextFixedRecip - fixedRecip) * scale);
				dTexU = (int) ((nextFixedI - fixedI) * scale);
				dTexV = (int) ((nextFixedJ - fixedJ) * scale);
				spanEnd = pixelIndex + remainder;
				more = false;
			}
			if (!shaded) {
				if (opaque) {
					while (pixelIndex < spanEnd) {
						if (pixelDepth < depthBuffer[pixelIndex]) {
							// V's integer part goes to the row bits and U's to the column bits.
							// With mask 0x1F0000 and shift 11, u = 3.5 and v = 2.25 give (2 << 5)
							// | 3 = 67.
							int texIdx = ((texV & mask) >> shift) | ((texU & mask) >> 16);
							int texel = texels[texIdx];
							// Texels whose alpha byte is zero are skipped and leave both colour
							// and depth untouched, so they show as holes.
							if ((texel & 0xFF000000) != 0) {
								// Bits 8..15 of each 16.16 coordinate give the 0..255 filter
								// weights.
								int fracU = (texU >> 8) & 0xFF;
								int fracV = (texV >> 8) & 0xFF;
								int texGreen = texel & 0xFF00;
								int texRB = texel & 0xFF00FF;
								// index + rowStride is the next row (next v) and index + 1 the
								// next column. The & texLimit wraps past the last texel back to
								// the first.
								int texRight = texels[((texIdx + rowStride) & texLimit)];
								// Red and blue are interpolated together in one multiply on the
								// 0xFF00FF lanes and masked back, while green is done alone. Each
								// column pair is blended by fracV, and then the two results are
								// blended by fracU.
								int rbTop = texRB + (fracV * ((texRight & 0xFF00FF) - texRB) >>> 8) & 0xFF00FF;
								int gTop = texGreen + (fracV * ((texRight & 0xFF00) - texGreen) >>> 8) & 0xFF00;
								int texDown = texels[((texIdx + 1) & texLimit)];
								int gDown = texDown & 0xFF00;
								int rbDown = texDown & 0xFF00FF;
								int texDiag = texels[((texIdx + diagStride) & texLimit)];
								// No clamp is needed here, because the bilinear weights keep every
								// channel within the range of its four taps.
								colorBuffer[pixelIndex] = tintAlpha
										| (rbTop + (fracU * ((rbDown + (fracV * ((texDiag & 0xFF00FF) - rbDown) >> 8) & 0xFF00FF) - rbTop) >> 8) & 0xFF00FF)
										| (gTop + (fracU * ((gDown + (fracV * ((texDiag & 0xFF00) - gDown) >> 8) & 0xFF00) - gTop) >> 8) & 0xFF00);
								depthBuffer[pixelIndex] = pixelDepth;
							}
						}
						pixelIndex++;
						pixelDepth += depthStep;
						texU += dTexU;
						texV += dTexV;
					}
					continue;
				}
				// Translucent: each channel becomes dst * shadeOffset / 255 + texel * tintOffset /
				// 255, clamped to 255, with no alpha-hole test and no depth write. With both
				// factors at 128, dst 200 and texel 100 give 100 + 50 = 150.
				while (pixelIndex < spanEnd) {
					if (pixelDepth < depthBuffer[pixelIndex]) {
						int dstPixel = colorBuffer[pixelIndex];
						int dstR = (dstPixel >> 16) & 0xFF;
						int dstG = (dstPixel >> 8) & 0xFF;
						int dstB = dstPixel & 0xFF;
						int texIdx = ((texV & mask) >> shift) | ((texU & mask) >> 16);
						int fracU = (texU >> 8) & 0xFF;
						int fracV = (texV >> 8) & 0xFF;
						int texel = texels[texIdx];
						int texGreen = texel & 0xFF00;
						int texRB = texel & 0xFF00FF;
						int texRight = texels[((texIdx + rowStride) & texLimit)];
						int rbTop = texRB + (fracV * ((texRight & 0xFF00FF) - texRB) >>> 8) & 0xFF00FF;
						int gTop = texGreen + (fracV * ((texRight & 0xFF00) - texGreen) >>> 8) & 0xFF00;
						int texDown = texels[((texIdx + 1) & texLimit)];
						int gDown = texDown & 0xFF00;
						int rbDown = texDown & 0xFF00FF;
						int texDiag = texels[((texIdx + diagStride) & texLimit)];
						int blended = rbTop
								+ (fracU * ((rbDown + (fracV * ((texDiag & 0xFF00FF) - rbDown) >> 8) & 0xFF00FF) - rbTop) >> 8)
								& 0xFF00FF
								| gTop
										+ (fracU * ((gDown + (fracV * ((texDiag & 0xFF00) - gDown) >> 8) & 0xFF00) - gTop) >> 8)
								& 0xFF00;
						int blendR = (blended >> 16) & 0xFF;
						int blendG = (blended >> 8) & 0xFF;
						int blendB = blended & 0xFF;
						int sumR = shadeLut[dstR + shadeOffset] + shadeLut[blendR + tintOffset];
						int sumG = shadeLut[dstG + shadeOffset] + shadeLut[blendG + tintOffset];
						int sumB = shadeLut[dstB + shadeOffset] + shadeLut[blendB + tintOffset];
						if (sumR > 255)
							sumR = 255;
						if (sumG > 255)
							sumG = 255;
						if (sumB > 255)
							sumB = 255;
						colorBuffer[pixelIndex] = tintAlpha | (sumR << 16) | (sumG << 8) | sumB;
					}
					pixelIndex++;
					pixelDepth += depthStep;
					texU += dTexU;
					texV += dTexV;
				}
				continue;
			}
			// Shaded: each channel is scaled by the intensity in 16.16 (65536 = 1.0), then addRed,
			// addGreen or addBlue is added and the sum is clamped. Intensity 0.5 turns 200 into
			// 200 * 32768 >>> 16 = 100.
			if (opaque) {
				while (pixelIndex < spanEnd) {
					if (pixelDepth < depthBuffer[pixelIndex]) {
						int texIdx = ((texV & mask) >> shift) | ((texU & mask) >> 16);
						int fracU = (texU >> 8) & 0xFF;
						int fracV = (texV >> 8) & 0xFF;
						int texel = texels[texIdx];
						int texGreen = texel & 0xFF00;
						int texRB = texel & 0xFF00FF;
						int texRight = texels[((texIdx + rowStride) & texLimit)];
						int rbTop = texRB + (fracV * ((texRight & 0xFF00FF) - texRB) >>> 8) & 0xFF00FF;
						int gTop = texGreen + (fracV * ((texRight & 0xFF00) - texGreen) >>> 8) & 0xFF00;
						int texDown = texels[((texIdx + 1) & texLimit)];
						int gDown = texDown & 0xFF00;
						int rbDown = texDown & 0xFF00FF;
						int texDiag = texels[((texIdx + diagStride) & texLimit)];
						int blended = rbTop
								+ (fracU * ((rbDown + (fracV * ((texDiag & 0xFF00FF) - rbDown) >> 8) & 0xFF00FF) - rbTop) >> 8)
								& 0xFF00FF
								| gTop
										+ (fracU * ((gDown + (fracV * ((texDiag & 0xFF00) - gDown) >> 8) & 0xFF00) - gTop) >> 8)
								& 0xFF00;
						int modR = ((blended >> 16) & 0xFF) * shadeFixed >>> 16;
						int modG = ((blended >> 8) & 0xFF) * shadeFixed >>> 16;
						int modB = (blended & 0xFF) * shadeFixed >>> 16;
						int outR = modR + addRed;
						int outG = modG + addGreen;
						int outB = modB + addBlue;
						if (outR > 255)
							outR = 255;
						if (outG > 255)
							outG = 255;
						if (outB > 255)
							outB = 255;
						colorBuffer[pixelIndex] = tintAlpha | (outR << 16) | (outG << 8) | outB;
						depthBuffer[pixelIndex] = pixelDepth;
					}
					pixelIndex++;
					pixelDepth += depthStep;
					texU += dTexU;
					texV += dTexV;
					shadeFixed += shadeStep;
				}
				continue;
			}
			// Shaded translucent pixels are drawn only while tintAlpha is non-zero; the shaded
			// colour is then blended with the buffer as in the unshaded translucent case.
			if (tintAlpha != 0) {
				while (pixelIndex < spanEnd) {
					if (pixelDepth < depthBuffer[pixelIndex]) {
						int dstPixel = colorBuffer[pixelIndex];
						int dstR = (dstPixel >> 16) & 0xFF;
						int dstG = (dstPixel >> 8) & 0xFF;
						int dstB = dstPixel & 0xFF;
						int texIdx = ((texV & mask) >> shift) | ((texU & mask) >> 16);
						int fracU = (texU >> 8) & 0xFF;
						int fracV = (texV >> 8) & 0xFF;
						int texel = texels[texIdx];
						int texGreen = texel & 0xFF00;
						int texRB = texel & 0xFF00FF;
						int texRight = texels[((texIdx + rowStride) & texLimit)];
						int rbTop = texRB + (fracV * ((texRight & 0xFF00FF) - texRB) >>> 8) & 0xFF00FF;
						int gTop = texGreen + (fracV * ((texRight & 0xFF00) - texGreen) >>> 8) & 0xFF00;
						int texDown = texels[((texIdx + 1) & texLimit)];
						int gDown = texDown & 0xFF00;
						int rbDown = texDown & 0xFF00FF;
						int texDiag = texels[((texIdx + diagStride) & texLimit)];
						int blended = rbTop
								+ (fracU * ((rbDown + (fracV * ((texDiag & 0xFF00FF) - rbDown) >> 8) & 0xFF00FF) - rbTop) >> 8)
								& 0xFF00FF
								| gTop
										+ (fracU * ((gDown + (fracV * ((texDiag & 0xFF00) - gDown) >> 8) & 0xFF00) - gTop) >> 8)
								& 0xFF00;
						int modR = ((blended >> 16) & 0xFF) * shadeFixed >>> 16;
						int modG = ((blended >> 8) & 0xFF) * shadeFixed >>> 16;
						int modB = (blended & 0xFF) * shadeFixed >>> 16;
						int outR = modR + addRed;
						int outG = modG + addGreen;
						int outB = modB + addBlue;
						if (outR > 255)
							outR = 255;
						if (outG > 255)
							outG = 255;
						if (outB > 255)
							outB = 255;
						int sumR = shadeLut[dstR + shadeOffset] + shadeLut[outR + tintOffset];
						int sumG = shadeLut[dstG + shadeOffset] + shadeLut[outG + tintOffset];
						int sumB = shadeLut[dstB + shadeOffset] + shadeLut[outB + tintOffset];
						if (sumR > 255)
							sumR = 255;
						if (sumG > 255)
							sumG = 255;
						if (sumB > 255)
							sumB = 255;
						colorBuffer[pixelIndex] = tintAlpha | (sumR << 16) | (sumG << 8) | sumB;
					}
					pixelIndex++;
					pixelDepth += depthStep;
					texU += dTexU;
					texV += dTexV;
					shadeFixed += shadeStep;
				}
			}
		} while (more);
	}

	/**
	 * Must run before any drawing. It builds the lookup tables and the clip pool, allocates
	 * colorBuffer and depthBuffer at width * height and background at the scene's view size, and
	 * creates both the image this producer feeds and the back image that paint composites onto.
	 */
	public void initialize(prirafen3d newScene, int width, int height, Image image) {
		scene = newScene;
		scene.rendererType = 1;
		reciprocals = new float[17];
		int index = 0;
		do {
			reciprocals[index] = 1.0f / index;
		} while (++index < 17);
		shadeLut = new int[65536];
		int row = 0;
		do {
			int col = 0;
			do {
				// For example, row 128 with col 128 stores 16384 / 255 = 64, and any row with col
				// 0 stores 0.
				shadeLut[row + (col << 8)] = (row * col / 255);
			} while (++col < 256);
		} while (++row < 256);
		polyA = new Vertex[20];
		polyB = new Vertex[20];
		clipPool = new Vertex[20];
		int poolIndex = 0;
		do {
			clipPool[poolIndex] = new Vertex();
		} while (++poolIndex < 20);
		bufferWidth = width;
		bufferHeight = height;
		pixelCount = bufferWidth * bufferHeight;
		colorBuffer = new int[pixelCount];
		background = new int[scene.viewWidth * scene.viewHeight];
		depthBuffer = new int[pixelCount];
		// 24-bit RGB model with no alpha mask, so the alpha byte the span routines write is
		// ignored when the image is built.
		colorModel = new DirectColorModel(24, 16711680, 65280, 255);
		// The image is created with this object as its producer and receives pixels through the
		// consumer that startProduction stores.
		frontImage = createImage(this);
		backImage = scene.createImage(scene.viewWidth, scene.viewHeight);
		backGraphics = backImage.getGraphics();
	}

	/**
	 * Picks the buffer size for the frame and derives the projection parameters from it.
	 * Antialiasing renders at twice the view width and height and swaps in the large arrays; half
	 * resolution uses half the width and height inside the normal arrays; otherwise the view size
	 * is used. It has to run before clearBuffers, whose copy pattern depends on the mode chosen
	 * here.
	 */
	private void updateResolution() {
		if (antialias && antialiasAvailable) {
			bufferWidth = scene.viewWidth << 1;
			bufferHeight = scene.viewHeight << 1;
			pixelCount = bufferWidth * bufferHeight;
			resolutionScale = 2.0f;
			if (prevColorBuffer == null)
				try {
					prevColorBuffer = new int[pixelCount];
					prevDepthBuffer = new int[pixelCount];
				} catch (Throwable ex) {
					antialiasAvailable = false;
					bufferWidth = scene.viewWidth;
					bufferHeight = scene.viewHeight;
					pixelCount = bufferWidth * bufferHeight;
					resolutionScale = 1.0f;
					antialias = false;
				}
			if (antialiasAvailable) {
				// The big arrays receive this frame's drawing; flush swaps them back and reduces
				// the big image into the view-size array.
				int[] swap = prevColorBuffer;
				prevColorBuffer = colorBuffer;
				colorBuffer = swap;
				int[] depthSwap = prevDepthBuffer;
				prevDepthBuffer = depthBuffer;
				depthBuffer = depthSwap;
			}
		} else if (scene.halfResolution) {
			bufferWidth = scene.viewWidth >> 1;
			bufferHeight = scene.viewHeight >> 1;
			pixelCount = bufferWidth * bufferHeight;
			resolutionScale = 0.5f;
			antialias = false;
		} else {
			bufferWidth = scene.viewWidth;
			bufferHeight = scene.viewHeight;
			pixelCount = bufferWidth * bufferHeight;
			resolutionScale = 1.0f;
			antialias = false;
		}
		// The projection centre and focalLength follow the buffer size, so vertices created by
		// clipNear land where vertices scaled by resolutionScale do.
		centerX = bufferWidth >> 1;
		centerY = bufferHeight >> 1;
		nearPlane = scene.nearClip;
		depthScale = 0.01f;
		focalLength = scene.focalLength * resolutionScale;
	}

	/**
	 * The segment is scaled to the buffer, then closed into a degenerate polygon first, second,
	 * first so the polygon clippers can trim it; its first two surviving vertices are then drawn.
	 */
	public void drawLine(Vertex first, Vertex second) {
		// Scales the caller's vertices in place, so a vertex passed twice is scaled twice.
		first.screenX *= resolutionScale;
		first.screenY *= resolutionScale;
		second.screenX *= resolutionScale;
		second.screenY *= resolutionScale;
		first.recipZ *= resolutionScale * depthScale;
		second.recipZ *= resolutionScale * depthScale;
		// Segments with no clip code skip every clipper. Otherwise all five clippers run in the
		// order near, left, top, right, bottom.
		if ((first.clipCode | second.clipCode) != 0) {
			int count = 3;
			inputPoly = polyA;
			outputPoly = polyB;
			// Any stage that leaves fewer than 3 vertices drops the segment.
			clipPoolIndex = 0;
			inputPoly[0] = first;
			inputPoly[1] = second;
			inputPoly[2] = first;
			int nearCount;
			if ((nearCount = clipNear(count)) < 3)
				return;
			inputPoly = polyB;
			outputPoly = polyA;
			int leftCount;
			if ((leftCount = clipLeft(nearCount)) < 3)
				return;
			inputPoly = polyA;
			outputPoly = polyB;
			int topCount;
			if ((topCount = clipTop(leftCount)) < 3)
				return;
			inputPoly = polyB;
			outputPoly = polyA;
			int rightCount;
			if ((rightCount = clipRight(topCount)) < 3)
				return;
			inputPoly = polyA;
			outputPoly = polyB;
			int bottomCount;
			if ((bottomCount = clipBottom(rightCount)) < 3)
				return;
		} else {
			outputPoly = polyA;
			outputPoly[0] = first;
			outputPoly[1] = second;
			outputPoly[2] = first;
		}
		drawEdgeLine(outputPoly[0], outputPoly[1]);
	}

	/**
	 * Prepares the start walker for the edge v1 to v2 in 28.4 fixed point. It covers the pixel
	 * rows r with v1.y <= r < v2.y, and leftX is the first column at or right of the edge on the
	 * first such row, found by a rounded-up division. The interpolants are then moved from v1 to
	 * (leftX, startRow) through the current gradients, so setupGradients must run first.
	 */
	private void setupLeftEdge(Vertex v1, Vertex v2) {
		int x1 = (int) (v1.screenX * 16.0f);
		int y1 = (int) (v1.screenY * 16.0f);
		int x2 = (int) (v2.screenX * 16.0f);
		int y2 = (int) (v2.screenY * 16.0f);
		// For example, y1 = 2.25 px (36) gives startRow (36 + 15) >> 4 = 3, and y2 = 7.0 px (112)
		// gives 7, so 4 rows.
		int startRow = y1 + 15 >> 4;
		leftRowOffset = startRow * bufferWidth;
		leftRows = (y2 + 15 >> 4) - startRow;
		if (leftRows != 0) {
			// 28.4 fixed-point edge walk with integer error term
			int dy = y2 - y1;
			int den = dy << 4;
			int dx = x2 - x1;
			int dxScaled = dx << 4;
			// num / den is the edge's x at row startRow; the added den - 1 makes the division
			// round up.
			int num = dxScaled * startRow - dx * y1 + dy * x1 - 1 + den;
			leftX = num / den;
			leftErr = num % den;
			// Java division truncates toward zero, so for negative num this turns it into floor
			// division with a non-negative error term: num = -5 and den = 16 become leftX = -1 and
			// leftErr = 11.
			if (num < 0) {
				leftErr = -leftErr;
				if (leftErr != 0) {
					leftX--;
					leftErr = den - leftErr;
				}
			}
			// Whole pixels per row (floor of dx/dy) plus a remainder that stepEdges accumulates in
			// leftErr; each time the error reaches den the edge moves one more pixel.
			leftDx = dxScaled / den;
			leftRem = dxScaled % den;
			// The same floor correction is applied to the per-row step of edges whose x decreases
			// downward.
			if (dxScaled < 0) {
				leftRem = -leftRem;
				if (leftRem != 0) {
					leftDx--;
					leftRem = den - leftRem;
				}
			}
			leftDen = den;
			// Sub-pixel offset in pixels from v1 to the first sample point, used to carry each
			// interpolant from v1 to that point.
			float yOffset = ((startRow << 4) - y1) * 0.0625f;
			float xOffset = ((leftX << 4) - x1) * 0.0625f;
			leftH = v1.recipZ + yOffset * gradHy + xOffset * gradHx;
			// One row down moves the edge leftDx pixels sideways, so the row step combines both
			// gradients; a carry in stepEdges adds one more x step.
			leftHRowStep = leftDx * gradHx + gradHy;
			leftHStep = gradHx;
			if (textured) {
				leftI = v1.uOverZ + yOffset * gradIy + xOffset * gradIx;
				leftIRowStep = leftDx * gradIx + gradIy;
				leftIStep = gradIx;
				leftJ = v1.vOverZ + yOffset * gradJy + xOffset * gradJx;
				leftJRowStep = leftDx * gradJx + gradJy;
				leftJStep = gradJx;
			}
			if (shaded) {
				leftD = v1.intensity + yOffset * gradDy + xOffset * gradDx;
				leftDRowStep = leftDx * gradDx + gradDy;
				leftDStep = gradDx;
			}
		}
	}

	/**
	 * Copies the current object's material from the scene and must run before that object's faces
	 * are drawn. For textures it derives the addressing constants from the texel count, which must
	 * be 32, 64, 128, 256 or 512 squared. Any other length turns texturing off, and the faces are
	 * then filled by drawSpanShaded.
	 */
	@Override
	public void setupObject() {
		textured = scene.textured;
		shaded = scene.shaded;
		opaque = scene.opaque;
		shadeOffset = scene.shadeOffset;
		tintOffset = scene.tintOffset;
		clipFlag = scene.clipFlag;
		diffuseRed = scene.diffuseRed;
		diffuseGreen = scene.diffuseGreen;
		diffuseBlue = scene.diffuseBlue;
		fillColor = scene.fillColor;
		addRed = scene.addRed;
		addGreen = scene.addGreen;
		addBlue = scene.addBlue;
		if (textured) {
			texels = scene.texels;
			switch (texels.length) {
			// Each case pairs size - 1 (texScale), a mask of the integer bits of a 16.16
			// coordinate, and the shift that turns V's masked bits into row * width. For example,
			// 64 x 64 uses 0x3F0000 and shift 10, giving row = v * 64.
			case 1024:
				texScale = 31.0f;
				texMask = 2031616;
				texShift = 11;
				break;
			case 4096:
				texScale = 63.0f;
				texMask = 4128768;
				texShift = 10;
				break;
			case 16384:
				texScale = 127.0f;
				texMask = 8323072;
				texShift = 9;
				break;
			case 65536:
				texScale = 255.0f;
				texMask = 16711680;
				texShift = 8;
				break;
			case 262144:
				texScale = 511.0f;
				texMask = 33488896;
				texShift = 7;
				break;
			default:
				textured = false;
				break;
			}
		}
	}

	/**
	 * Moves both walkers down one row. x advances by the whole-pixel step and every interpolant by
	 * its row step; the remainder is then added to the error term, and when that reaches den the
	 * edge takes one more pixel and one more x gradient step. An edge moving 3 px over 2 rows has
	 * leftDx 1 and leftRem 256 of den 512, so it advances 1 and 2 pixels on alternate rows.
	 */
	public void stepEdges() {
		leftX += leftDx;
		leftRowOffset += bufferWidth;
		leftRows--;
		leftH += leftHRowStep;
		rightX += rightDx;
		rightRows--;
		rightH += rightHRowStep;
		if (textured) {
			leftI += leftIRowStep;
			leftJ += leftJRowStep;
			rightI += rightIRowStep;
			rightJ += rightJRowStep;
		}
		if (shaded) {
			leftD += leftDRowStep;
			rightD += rightDRowStep;
		}
		leftErr += leftRem;
		if (leftErr >= leftDen) {
			leftX++;
			leftErr -= leftDen;
			leftH += leftHStep;
			if (textured) {
				leftI += leftIStep;
				leftJ += leftJStep;
			}
			if (shaded)
				leftD += leftDStep;
		}
		rightErr += rightRem;
		if (rightErr >= rightDen) {
			rightX++;
			rightErr -= rightDen;
			rightH += rightHStep;
			if (textured) {
				rightI += rightIStep;
				rightJ += rightJStep;
			}
			if (shaded)
				rightD += rightDStep;
		}
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public final void requestTopDownLeftRightResend(ImageConsumer consumer) {
	}

	/**
	 * Plots one fillColor pixel at the scaled (x, y) if it lies in the buffer and passes the depth
	 * test. Its depth is 65535 / (z * resolutionScale * depthScale), and depthBuffer is left
	 * unchanged.
	 */
	public void drawPoint(float x, float y, float z) {
		int px = (int) (x * resolutionScale);
		int py = (int) (y * resolutionScale);
		int depth = (int) (1.0f / ((z * resolutionScale * depthScale) / 65535.0f));
		int index = py * bufferWidth + px;
		// The && chain checks the bounds before depthBuffer[index] is read, so a point outside the
		// buffer never reaches the array access.
		if (px >= 0 && px < bufferWidth && py >= 0 && py < bufferHeight && depth < depthBuffer[index])
			colorBuffer[index] = fillColor;
	}

	/**
	 * Starts the frame by filling colorBuffer from background and setting every depth to
	 * Integer.MAX_VALUE, so the first surface drawn at a pixel always passes the test.
	 */
	private final void clearBuffers() {
		// Double size: each background pixel fills a 2x2 block, and after each row of blocks dst
		// skips the second buffer row, which is already written.
		if (antialias) {
			int dst = 0;
			int src = 0;
			int halfRows = bufferHeight >> 1;
			while (--halfRows >= 0) {
				int halfCols = bufferWidth >> 1;
				while (--halfCols >= 0) {
					int value = background[src++];
					colorBuffer[dst + bufferWidth + 1] = colorBuffer[dst + bufferWidth] = colorBuffer[dst + 1] = colorBuffer[dst] = value;
					dst += 2;
				}
				dst += bufferWidth;
			}
		} else if (scene.halfResolution) {
			// Half size: takes every second pixel of every second background row. For an even view
			// width, a row of buffer pixels moves src by one background row, and the extra 2 *
			// bufferWidth skips the next.
			int dst = 0;
			int src = 0;
			int row = bufferHeight;
			while (--row >= 0) {
				int col = bufferWidth;
				while (--col >= 0) {
					colorBuffer[dst++] = background[src];
					src += 2;
				}
				src += bufferWidth << 1;
			}
		} else {
			System.arraycopy(background, 0, colorBuffer, 0, pixelCount);
		}
		int pixel = pixelCount;
		while (--pixel >= 0) {
			depthBuffer[pixel] = Integer.MAX_VALUE;
		}
	}

	/**
	 * Calls paint directly, skipping the background clear that Component.update would do first.
	 */
	@Override
	public final void update(Graphics graphics) {
		paint(graphics);
	}

	/**
	 * Same clipping as clipLeft against the top edge: keeps screenY >= 0 and puts new vertices at
	 * screenY = 0.
	 */
	private int clipTop(int count) {
		Vertex prev = inputPoly[count - 1];
		float prevY = prev.screenY;
		int prevInside = !(prevY >= 0.0f) ? 0 : 1;
		int outCount = 0;
		for (int index = 0; index < count; index++) {
			Vertex cur = inputPoly[index];
			float curY = cur.screenY;
			int curInside = !(curY >= 0.0f) ? 0 : 1;
			if ((prevInside ^ curInside) != 0) {
				float ratio = prevY / (prevY - curY);
				Vertex clip = clipPool[clipPoolIndex++];
				clip.screenX = prev.screenX + (cur.screenX - prev.screenX) * ratio;
				clip.screenY = 0.0f;
				clip.recipZ = prev.recipZ + (cur.recipZ - prev.recipZ) * ratio;
				if (textured) {
					clip.uOverZ = prev.uOverZ + (cur.uOverZ - prev.uOverZ) * ratio;
					clip.vOverZ = prev.vOverZ + (cur.vOverZ - prev.vOverZ) * ratio;
				}
				if (shaded)
					clip.intensity = prev.intensity + (cur.intensity - prev.intensity) * ratio;
				outputPoly[outCount++] = clip;
			}
			if (curInside != 0)
				outputPoly[outCount++] = cur;
			prevInside = curInside;
			prev = cur;
			prevY = curY;
		}
		return outCount;
	}

	@Override
	public final void addConsumer(ImageConsumer consumer) {
	}

	/**
	 * Same clipping against the bottom edge: the distance is bufferHeight - screenY, so vertices
	 * with screenY <= bufferHeight are kept and new ones sit at screenY = bufferHeight.
	 */
	private int clipBottom(int count) {
		Vertex prev = inputPoly[count - 1];
		float prevDist = bufferHeight - prev.screenY;
		int prevInside = !(prevDist >= 0.0f) ? 0 : 1;
		int outCount = 0;
		for (int index = 0; index < count; index++) {
			Vertex cur = inputPoly[index];
			float curDist = bufferHeight - cur.screenY;
			int curInside = !(curDist >= 0.0f) ? 0 : 1;
			if ((prevInside ^ curInside) != 0) {
				float ratio = prevDist / (prevDist - curDist);
				Vertex clip = clipPool[clipPoolIndex++];
				clip.screenX = prev.screenX + (cur.screenX - prev.screenX) * ratio;
				clip.screenY = bufferHeight;
				clip.recipZ = prev.recipZ + (cur.recipZ - prev.recipZ) * ratio;
				if (textured) {
					clip.uOverZ = prev.uOverZ + (cur.uOverZ - prev.uOverZ) * ratio;
					clip.vOverZ = prev.vOverZ + (cur.vOverZ - prev.vOverZ) * ratio;
				}
				if (shaded)
					clip.intensity = prev.intensity + (cur.intensity - prev.intensity) * ratio;
				outputPoly[outCount++] = clip;
			}
			if (curInside != 0)
				outputPoly[outCount++] = cur;
			prevInside = curInside;
			prev = cur;
			prevDist = curDist;
		}
		return outCount;
	}

	/**
	 * Solves the plane through the three vertices to get per-pixel x and y derivatives of recipZ,
	 * uOverZ, vOverZ and intensity, which the edge setup and span routines read from fields.
	 * Positions are snapped to 1/16 pixel first, the same grid the edge walkers use. invDet is the
	 * reciprocal of the cross product of two edge vectors in pixel units.
	 */
	private void setupGradients(Vertex v1, Vertex v2, Vertex v3) {
		int x1 = (int) (v1.screenX * 16.0f);
		int y1 = (int) (v1.screenY * 16.0f);
		int x2 = (int) (v2.screenX * 16.0f);
		int y2 = (int) (v2.screenY * 16.0f);
		int x3 = (int) (v3.screenX * 16.0f);
		int y3 = (int) (v3.screenY * 16.0f);
		float dxA = x2 - x3;
		float dyA = y1 - y3;
		float dxB = x1 - x3;
		float dyB = y2 - y3;
		// Example: v1 = (0,0), v2 = (4,0) and v3 = (0,4) px give dxA = 64, dyA = -64, dxB = 0 and
		// dyB = -64 in 1/16 units, so invDet = 16 / (-256 - 0) = -1/16, the reciprocal of the
		// cross product -16 px².
		float invDet = 16.0f / (dxA * dyA / 16.0f - dxB * dyB / 16.0f);
		float negInvDet = -invDet;
		float dxAs = dxA * 0.0625f;
		float dyAs = dyA * 0.0625f;
		float dxBs = dxB * 0.0625f;
		float dyBs = dyB * 0.0625f;
		// Continuing the example, gradHx works out to (v2.recipZ - v1.recipZ) / 4: the change
		// along the 4-pixel horizontal edge from v1 to v2.
		gradHx = invDet * ((v2.recipZ - v3.recipZ) * dyAs - (v1.recipZ - v3.recipZ) * dyBs);
		gradHy = negInvDet * ((v2.recipZ - v3.recipZ) * dxBs - (v1.recipZ - v3.recipZ) * dxAs);
		stepH = gradHx * 16.0f;
		if (textured) {
			gradIx = invDet * ((v2.uOverZ - v3.uOverZ) * dyAs - (v1.uOverZ - v3.uOverZ) * dyBs);
			gradIy = negInvDet * ((v2.uOverZ - v3.uOverZ) * dxBs - (v1.uOverZ - v3.uOverZ) * dxAs);
			gradJx = invDet * ((v2.vOverZ - v3.vOverZ) * dyAs - (v1.vOverZ - v3.vOverZ) * dyBs);
			gradJy = negInvDet * ((v2.vOverZ - v3.vOverZ) * dxBs - (v1.vOverZ - v3.vOverZ) * dxAs);
			// rounding bias chosen by the direction the coordinate changes along the span
			float edge = gradIx * v1.recipZ - v1.uOverZ * gradHx;
			if (edge > 0.0f)
				offsetI = 32768L;
			else if (edge < 0.0f)
				offsetI = 32767L;
			else if (gradIy * v1.recipZ - v1.uOverZ * gradHy >= 0.0f)
				offsetI = 32768L;
			else
				offsetI = 32767L;
			float edge2 = gradJx * v1.recipZ - v1.vOverZ * gradHx;
			if (edge2 > 0.0f)
				offsetJ = 32768L;
			else if (edge2 < 0.0f)
				offsetJ = 32767L;
			else if (gradJy * v1.recipZ - v1.vOverZ * gradHy >= 0.0f)
				offsetJ = 32768L;
			else
				offsetJ = 32767L;
			stepI = gradIx * 16.0f;
			stepJ = gradJx * 16.0f;
		}
		if (shaded) {
			gradDx = invDet * ((v2.intensity - v3.intensity) * dyAs - (v1.intensity - v3.intensity) * dyBs);
			gradDy = negInvDet * ((v2.intensity - v3.intensity) * dxBs - (v1.intensity - v3.intensity) * dxAs);
			float edge = gradDx * v1.recipZ - v1.intensity * gradHx;
			if (edge > 0.0f)
				offsetD = 32768L;
			else if (edge < 0.0f)
				offsetD = 32767L;
			else if (gradDy * v1.recipZ - v1.intensity * gradHy >= 0.0f)
				offsetD = 32768L;
			else
				offsetD = 32767L;
			stepD = gradDx * 16.0f;
		}
	}

	/**
	 * Same clipping against the right edge: keeps screenX <= bufferWidth and puts new vertices at
	 * screenX = bufferWidth.
	 */
	private int clipRight(int count) {
		Vertex prev = inputPoly[count - 1];
		float prevDist = bufferWidth - prev.screenX;
		int prevInside = !(prevDist >= 0.0f) ? 0 : 1;
		int outCount = 0;
		for (int index = 0; index < count; index++) {
			Vertex cur = inputPoly[index];
			float curDist = bufferWidth - cur.screenX;
			int curInside = !(curDist >= 0.0f) ? 0 : 1;
			if ((prevInside ^ curInside) != 0) {
				float ratio = prevDist / (prevDist - curDist);
				Vertex clip = clipPool[clipPoolIndex++];
				clip.screenX = bufferWidth;
				clip.screenY = prev.screenY + (cur.screenY - prev.screenY) * ratio;
				clip.recipZ = prev.recipZ + (cur.recipZ - prev.recipZ) * ratio;
				if (textured) {
					clip.uOverZ = prev.uOverZ + (cur.uOverZ - prev.uOverZ) * ratio;
					clip.vOverZ = prev.vOverZ + (cur.vOverZ - prev.vOverZ) * ratio;
				}
				if (shaded)
					clip.intensity = prev.intensity + (cur.intensity - prev.intensity) * ratio;
				outputPoly[outCount++] = clip;
			}
			if (curInside != 0)
				outputPoly[outCount++] = cur;
			prevInside = curInside;
			prev = cur;
			prevDist = curDist;
		}
		return outCount;
	}

	/**
	 * Copies background.length values, so pixels must hold at least the view's pixel count. The
	 * new backdrop shows from the next clearBuffers.
	 */
	@Override
	public final void setBackground(int[] pixels) {
		System.arraycopy(pixels, 0, background, 0, background.length);
	}

	/**
	 * Builds the visible frame in backImage, layering frontImage, each visible overlay at its
	 * stored position, and the status image while statusTime is positive, then draws backImage to
	 * the canvas in one call.
	 */
	@Override
	public final void paint(Graphics graphics) {
		if (frontImage != null) {
			// At half resolution the half-size frame is stretched to the view size; at the other
			// resolutions the produced image already matches it.
			if (antialias | !scene.halfResolution)
				backGraphics.drawImage(frontImage, 0, 0, null);
			else
				backGraphics.drawImage(frontImage, 0, 0, scene.viewWidth, scene.viewHeight, 0, 0, bufferWidth, bufferHeight, null);
		}
		Object[] overlays = scene.overlayImages;
		for (int i = 0; i < overlays.length; i++) {
			Image image = (Image) overlays[i];
			if (image != null && scene.overlayVisible[i]) {
				int[] offset = scene.overlayPositions[i];
				backGraphics.drawImage(image, offset[0], offset[1], null);
			}
		}
		if (scene.statusTime > 0 && scene.statusImage != null)
			backGraphics.drawImage(scene.statusImage, 10, scene.viewHeight - 23, this);
		graphics.drawImage(backImage, 0, 0, null);
	}

	/**
	 * Returns the caller's array itself and ignores width, height and filtered; setupObject later
	 * chooses the addressing from the array's length.
	 */
	@Override
	public int[] createTexture(int[] pixels, int width, int height, boolean filtered) {
		return pixels;
	}

	/**
	 * Fills one row from leftX to rightX - 1 without texture, in four modes: flat fillColor, a
	 * translucent flat colour over the existing pixel, a Gouraud-shaded diffuse colour, and shaded
	 * translucent. Depth is exact every 16th pixel and stepped linearly in between, as in the
	 * textured spans.
	 */
	private void drawSpanShaded() {
		int spanWidth = rightX - leftX;
		if (spanWidth <= 0)
			return;
		int pixelIndex = leftRowOffset + leftX;
		float recip = leftH + stepH;
		float invH = 1.0f / leftH;
		int blocks = spanWidth >> 4;
		int remainder = spanWidth & 0xF;
		int tintAlpha = (tintOffset << 16) & 0xFF000000;
		int redAdd = 0;
		int greenAdd = 0;
		int blueAdd = 0;
		// The translucent flat colour is the same across the span, so its weighted part, addRed *
		// tintOffset / 255 and so on, is looked up once.
		if (!opaque) {
			redAdd = shadeLut[addRed + tintOffset];
			greenAdd = shadeLut[addGreen + tintOffset];
			blueAdd = shadeLut[addBlue + tintOffset];
		}
		int shadeFixed = 0;
		int shadeStep = 0;
		// Shaded spans scale the diffuse colour by intensity and then add the add colour.
		if (shaded) {
			shadeFixed = (int) (leftD * 65536.0f);
			shadeStep = (int) (gradDx * 65536.0f);
			redAdd = diffuseRed;
			greenAdd = diffuseGreen;
			blueAdd = diffuseBlue;
		}
		if (remainder == 0) {
			blocks--;
			remainder = 16;
		}
		boolean more = true;
		do {
			int depth;
			int depthStep;
			int spanEnd;
			if (blocks-- > 0) {
				float nextRecip = 1.0f / recip;
				depth = (int) (invH * 65536.0f);
				// (next - current) * 65536 / 16, written as * 4096.
				depthStep = (int) ((nextRecip - invH) * 4096.0f);
				invH = nextRecip;
				recip += stepH;
				spanEnd = pixelIndex + 16;
			} else {
				if (remainder == 0)
					return;
				recip = rightH - gradHx;
				float nextRecip = 1.0f / recip;
				depth = (int) (invH * 65536.0f);
				// The final block divides the difference by its own pixel count.
				depthStep = (int) ((nextRecip - invH) * 65536.0f / remainder);
				spanEnd = pixelIndex + remainder;
				more = false;
			}
			if (!shaded) {
				if (opaque) {
					while (pixelIndex < spanEnd) {
						if (depth < depthBuffer[pixelIndex]) {
							colorBuffer[pixelIndex] = fillColor;
							depthBuffer[pixelIndex] = depth;
						}
						pixelIndex++;
						depth += depthStep;
					}
					continue;
				}
				// Translucent flat: dst * shadeOffset / 255 plus the precomputed colour, clamped
				// to 255. Depth is tested but not written.
				while (pixelIndex < spanEnd) {
					if (depth < depthBuffer[pixelIndex]) {
						int dstPixel = colorBuffer[pixelIndex];
						int dstR = (dstPixel >> 16) & 0xFF;
						int dstG = (dstPixel >> 8) & 0xFF;
						int dstB = dstPixel & 0xFF;
						int sumR = shadeLut[dstR + shadeOffset] + redAdd;
						int sumG = shadeLut[dstG + shadeOffset] + greenAdd;
						int sumB = shadeLut[dstB + shadeOffset] + blueAdd;
						if (sumR > 255)
							sumR = 255;
						if (sumG > 255)
							sumG = 255;
						if (sumB > 255)
							sumB = 255;
						colorBuffer[pixelIndex] = tintAlpha | (sumR << 16) | (sumG << 8) | sumB;
					}
					pixelIndex++;
					depth += depthStep;
				}
				continue;
			}
			if (opaque) {
				while (pixelIndex < spanEnd) {
					if (depth < depthBuffer[pixelIndex]) {
						// Diffuse channel times intensity in 16.16: diffuse 255 at intensity 0.25
						// (16384) gives 63, and addRed is then added on top.
						int modR = redAdd * shadeFixed >>> 16;
						int modG = greenAdd * shadeFixed >>> 16;
						int modB = blueAdd * shadeFixed >>> 16;
						int outR = modR + addRed;
						int outG = modG + addGreen;
						int outB = modB + addBlue;
						if (outR > 255)
							outR = 255;
						if (outG > 255)
							outG = 255;
						if (outB > 255)
							outB = 255;
						colorBuffer[pixelIndex] = tintAlpha | (outR << 16) | (outG << 8) | outB;
						depthBuffer[pixelIndex] = depth;
					}
					pixelIndex++;
					depth += depthStep;
					shadeFixed += shadeStep;
				}
				continue;
			}
			// As in the textured spans, shaded translucent pixels are drawn only while tintAlpha
			// is non-zero.
			if (tintAlpha != 0) {
				while (pixelIndex < spanEnd) {
					if (depth < depthBuffer[pixelIndex]) {
						int modR = redAdd * shadeFixed >>> 16;
						int modG = greenAdd * shadeFixed >>> 16;
						int modB = blueAdd * shadeFixed >>> 16;
						int outR = modR + addRed;
						int outG = modG + addGreen;
						int outB = modB + addBlue;
						if (outR > 255)
							outR = 255;
						if (outG > 255)
							outG = 255;
						if (outB > 255)
							outB = 255;
						int dstPixel = colorBuffer[pixelIndex];
						int dstR = (dstPixel >> 16) & 0xFF;
						int dstG = (dstPixel >> 8) & 0xFF;
						int dstB = dstPixel & 0xFF;
						int sumR = shadeLut[dstR + shadeOffset] + shadeLut[outR + tintOffset];
						int sumG = shadeLut[dstG + shadeOffset] + shadeLut[outG + tintOffset];
						int sumB = shadeLut[dstB + shadeOffset] + shadeLut[outB + tintOffset];
						if (sumR > 255)
							sumR = 255;
						if (sumG > 255)
							sumG = 255;
						if (sumB > 255)
							sumB = 255;
						colorBuffer[pixelIndex] = tintAlpha | (sumR << 16) | (sumG << 8) | sumB;
					}
					pixelIndex++;
					depth += depthStep;
					shadeFixed += shadeStep;
				}
			}
		} while (more);
	}

	public void destroy() {
	}

	/**
	 * Same setup as setupLeftEdge for the walker that ends the spans, using the same rounded-up
	 * start column, so a span covers columns leftX through rightX - 1.
	 */
	private void setupRightEdge(Vertex v1, Vertex v2) {
		int x1 = (int) (v1.screenX * 16.0f);
		int y1 = (int) (v1.screenY * 16.0f);
		int x2 = (int) (v2.screenX * 16.0f);
		int y2 = (int) (v2.screenY * 16.0f);
		int startRow = y1 + 15 >> 4;
		rightRows = (y2 + 15 >> 4) - startRow;
		if (rightRows != 0) {
			int dy = y2 - y1;
			int den = dy << 4;
			int dx = x2 - x1;
			int dxScaled = dx << 4;
			int num = dxScaled * startRow - dx * y1 + dy * x1 - 1 + den;
			rightX = num / den;
			rightErr = num % den;
			if (num < 0) {
				rightErr = -rightErr;
				if (rightErr != 0) {
					rightX--;
					rightErr = den - rightErr;
				}
			}
			rightDx = dxScaled / den;
			rightRem = dxScaled % den;
			if (dxScaled < 0) {
				rightRem = -rightRem;
				if (rightRem != 0) {
					rightDx--;
					rightRem = den - rightRem;
				}
			}
			rightDen = den;
			float yOffset = ((startRow << 4) - y1) * 0.0625f;
			float xOffset = ((rightX << 4) - x1) * 0.0625f;
			rightH = v1.recipZ + yOffset * gradHy + xOffset * gradHx;
			rightHRowStep = rightDx * gradHx + gradHy;
			rightHStep = gradHx;
			if (textured) {
				rightI = v1.uOverZ + yOffset * gradIy + xOffset * gradIx;
				rightIRowStep = rightDx * gradIx + gradIy;
				rightIStep = gradIx;
				rightJ = v1.vOverZ + yOffset * gradJy + xOffset * gradJx;
				rightJRowStep = rightDx * gradJx + gradJy;
				rightJStep = gradJx;
			}
			if (shaded) {
				rightD = v1.intensity + yOffset * gradDy + xOffset * gradDx;
				rightDRowStep = rightDx * gradDx + gradDy;
				rightDStep = gradDx;
			}
		}
	}

	/**
	 * Point-sampled counterpart of drawSpanFilteredTexture, with the same block stepping and the
	 * same four modes; each pixel reads the single texel at the integer parts of u and v.
	 */
	private void drawSpanTexture() {
		int spanWidth = rightX - leftX;
		if (spanWidth <= 0)
			return;
		int pixelIndex = leftRowOffset + leftX;
		float recip = leftH + stepH;
		float iCoord = leftI + stepI;
		float jCoord = leftJ + stepJ;
		float fixedRecip = 65536.0f / leftH;
		float fixedI = leftI * fixedRecip;
		float fixedJ = leftJ * fixedRecip;
		int blocks = spanWidth >> 4;
		int remainder = spanWidth & 0xF;
		int tintAlpha = (tintOffset << 16) & 0xFF000000;
		int shadeFixed = 0;
		int shadeStep = 0;
		if (shaded) {
			shadeFixed = (int) (leftD * 65536.0f);
			shadeStep = (int) (gradDx * 65536.0f);
		}
		if (remainder == 0) {
			blocks--;
			remainder = 16;
		}
		int mask = texMask;
		int shift = texShift;
		boolean more = true;
		do {
			int pixelDepth;
			int texU;
			int texV;
			int depthStep;
			int dTexU;
			int dTexV;
			int spanEnd;
			if (blocks-- > 0) {
				float nextFixedRecip = 65536.0f / recip;
				float nextFixedI = iCoord * nextFixedRecip;
				float nextFixedJ = jCoord * nextFixedRecip;
				pixelDepth = (int) fixedRecip;
				texU = (int) ((long) (fixedI + offsetI) & 0x1FFFFFFL);
				texV = (int) ((long) (fixedJ + offsetJ) & 0x1FFFFFFL);
				depthStep = (int) (nextFixedRecip - fixedRecip) >> 4;
				dTexU = (int) (nextFixedI - fixedI) >> 4;
				dTexV = (int) (nextFixedJ - fixedJ) >> 4;
				fixedRecip = nextFixedRecip;
				fixedI = nextFixedI;
				fixedJ = nextFixedJ;
				recip += stepH;
				iCoord += stepI;
				jCoord += stepJ;
				spanEnd = pixelIndex + 16;
			} else {
				if (remainder == 0)
					return;
				recip = rightH - gradHx;
				float nextFixedRecip = 65536.0f / recip;
				float nextFixedI = nextFixedRecip * (rightI - gradIx);
				float nextFixedJ = nextFixedRecip * (rightJ - gradJx);
				pixelDepth = (int) fixedRecip;
				texU = (int) ((long) (fixedI + offsetI) & 0x1FFFFFFL);
				texV = (int) ((long) (fixedJ + offsetJ) & 0x1FFFFFFL);
				float scale = reciprocals[remainder];
				depthStep = (int) ((nextFixedRecip - fixedRecip) * scale);
				dTexU = (int) ((nextFixedI - fixedI) * scale);
				dTexV = (int) ((nextFixedJ - fixedJ) * scale);
				spanEnd = pixelIndex + remainder;
				more = false;
			}
			if (!shaded) {
				if (opaque) {
					while (pixelIndex < spanEnd) {
						if (pixelDepth < depthBuffer[pixelIndex]) {
							int texel = texels[((texV & mask) >> shift) | ((texU & mask) >> 16)];
							if ((texel & 0xFF000000) != 0) {
								// The texel is ORed with tintAlpha, so the two alpha bytes
								// combine; the 24-bit colour model ignores them on display.
								colorBuffer[pixelIndex] = tintAlpha | texel;
								depthBuffer[pixelIndex] = pixelDepth;
							}
						}
						pixelIndex++;
						pixelDepth += depthStep;
						texU += dTexU;
						texV += dTexV;
					}
					continue;
				}
				while (pixelIndex < spanEnd) {
					if (pixelDepth < depthBuffer[pixelIndex]) {
						int dstPixel = colorBuffer[pixelIndex];
						int dstR = (dstPixel >> 16) & 0xFF;
						int dstG = (dstPixel >> 8) & 0xFF;
						int dstB = dstPixel & 0xFF;
						// The translucent path has no alpha-hole test, so every texel is blended.
						int texel = texels[((texV & mask) >> shift) | ((texU & mask) >> 16)];
						int texR = (texel >> 16) & 0xFF;
						int texG = (texel >> 8) & 0xFF;
						int texB = texel & 0xFF;
						int sumR = shadeLut[dstR + shadeOffset] + shadeLut[texR + tintOffset];
						int sumG = shadeLut[dstG + shadeOffset] + shadeLut[texG + tintOffset];
						int sumB = shadeLut[dstB + shadeOffset] + shadeLut[texB + tintOffset];
						if (sumR > 255)
							sumR = 255;
						if (sumG > 255)
							sumG = 255;
						if (sumB > 255)
							sumB = 255;
						colorBuffer[pixelIndex] = tintAlpha | (sumR << 16) | (sumG << 8) | sumB;
					}
					pixelIndex++;
					pixelDepth += depthStep;
					texU += dTexU;
					texV += dTexV;
				}
				continue;
			}
			if (opaque) {
				while (pixelIndex < spanEnd) {
					if (pixelDepth < depthBuffer[pixelIndex]) {
						int texel = texels[((texV & mask) >> shift) | ((texU & mask) >> 16)];
						int modR = ((texel >> 16) & 0xFF) * shadeFixed >>> 16;
						int modG = ((texel >> 8) & 0xFF) * shadeFixed >>> 16;
						int modB = (texel & 0xFF) * shadeFixed >>> 16;
						int outR = modR + addRed;
						int outG = modG + addGreen;
						int outB = modB + addBlue;
						if (outR > 255)
							outR = 255;
						if (outG > 255)
							outG = 255;
						if (outB > 255)
							outB = 255;
						colorBuffer[pixelIndex] = tintAlpha | (outR << 16) | (outG << 8) | outB;
						depthBuffer[pixelIndex] = pixelDepth;
					}
					pixelIndex++;
					pixelDepth += depthStep;
					texU += dTexU;
					texV += dTexV;
					shadeFixed += shadeStep;
				}
				continue;
			}
			if (tintAlpha != 0) {
				while (pixelIndex < spanEnd) {
					if (pixelDepth < depthBuffer[pixelIndex]) {
						int dstPixel = colorBuffer[pixelIndex];
						int dstR = (dstPixel >> 16) & 0xFF;
						int dstG = (dstPixel >> 8) & 0xFF;
						int dstB = dstPixel & 0xFF;
						int texel = texels[((texV & mask) >> shift) | ((texU & mask) >> 16)];
						int modR = ((texel >> 16) & 0xFF) * shadeFixed >>> 16;
						int modG = ((texel >> 8) & 0xFF) * shadeFixed >>> 16;
						int modB = (texel & 0xFF) * shadeFixed >>> 16;
						int outR = modR + addRed;
						int outG = modG + addGreen;
						int outB = modB + addBlue;
						if (outR > 255)
							outR = 255;
						if (outG > 255)
							outG = 255;
						if (outB > 255)
							outB = 255;
						int sumR = shadeLut[dstR + shadeOffset] + shadeLut[outR + tintOffset];
						int sumG = shadeLut[dstG + shadeOffset] + shadeLut[outG + tintOffset];
						int sumB = shadeLut[dstB + shadeOffset] + shadeLut[outB + tintOffset];
						if (sumR > 255)
							sumR = 255;
						if (sumG > 255)
							sumG = 255;
						if (sumB > 255)
							sumB = 255;
						colorBuffer[pixelIndex] = tintAlpha | (sumR << 16) | (sumG << 8) | sumB;
					}
					pixelIndex++;
					pixelDepth += depthStep;
					texU += dTexU;
					texV += dTexV;
					shadeFixed += shadeStep;
				}
			}
		} while (more);
	}

	/**
	 * Takes floor(longer extent) one-pixel steps from v1, so the pixel at v2 itself is not drawn,
	 * and clips each step to the buffer on its own. Depth is interpolated as recipZ / 65536 and
	 * inverted per pixel, which gives the same 65536 / recipZ scale as the spans.
	 */
	private void drawEdgeLine(Vertex v1, Vertex v2) {
		// 24.8 fixed-point DDA along the major axis
		int x1 = (int) (v1.screenX * 256.0f);
		int y1 = (int) (v1.screenY * 256.0f);
		int x2 = (int) (v2.screenX * 256.0f);
		int y2 = (int) (v2.screenY * 256.0f);
		float z1 = v1.recipZ / 65536.0f;
		float z2 = v2.recipZ / 65536.0f;
		int dx = x2 - x1;
		int dy = y2 - y1;
		float dz = z2 - z1;
		int absDx = dx < 0 ? -dx : dx;
		int absDy = dy < 0 ? -dy : dy;
		// Both extents under one pixel: nothing is drawn, and the step count would otherwise be
		// zero.
		if ((absDx >> 8) == 0 && (absDy >> 8) == 0)
			return;
		int stepX = 256;
		int stepY = 256;
		int steps;
		if (absDx > absDy) {
			if (dx < 0) {
				dx = -dx;
				stepX = -256;
			}
			steps = dx >> 8;
			// Example: (0,0) to (10,4) px gives dx = 2560, dy = 1024, 10 steps and stepY = 102,
			// about 0.4 px of y per step.
			stepY = dy / steps;
		} else {
			if (dy < 0) {
				dy = -dy;
				stepY = -256;
			}
			steps = dy >> 8;
			stepX = dx / steps;
		}
		float zStep = dz / steps;
		int maxX = bufferWidth << 8;
		int maxY = bufferHeight << 8;
		for (int step = 0; step < steps; step++) {
			if (x1 >= 0 && x1 < maxX && y1 >= 0 && y1 < maxY) {
				int pixelIndex = (bufferWidth * (y1 >> 8)) + (x1 >> 8);
				int depthValue = (int) (1.0f / z1);
				// Using <= lets a line at the same depth as an already drawn face appear on top of
				// it.
				if (depthValue <= depthBuffer[pixelIndex]) {
					colorBuffer[pixelIndex] = fillColor;
					depthBuffer[pixelIndex] = depthValue;
				}
			}
			x1 += stepX;
			y1 += stepY;
			z1 += zStep;
		}
	}

	@Override
	public final boolean isConsumer(ImageConsumer consumer) {
		return false;
	}

	@Override
	public final void removeConsumer(ImageConsumer consumer) {
	}

	/**
	 * The order matters: resolution is set before the buffers are cleared, the view transform
	 * before the scene is drawn, and flush last. Mode 2 enables antialiasing or filtering only
	 * in the still frame.
	 */
	@Override
	public final void render(GenericNode node, boolean still) {
		// Both modes are resolved again every frame; updateResolution acts on antialias, and
		// drawTriangleSpans reads filtering to choose the textured span routine.
		antialias = (scene.antialiasMode == 1) | (scene.antialiasMode == 2 & still);
		filtering = (scene.filterMode == 1) | (scene.filterMode == 2 & still);
		// The per-frame counters and the light count start at zero. When the headlight is on, it
		// becomes the first light entry, with direction (0, 0, -1) and a fourth component of 1.
		scene.frameFaceCount = 0;
		scene.frameLineCount = 0;
		scene.framePointCount = 0;
		scene.lightCount = 0;
		scene.frameObjectCount = 0;
		if (scene.viewer.navigationInfo.headlight) {
			float[] buffer = scene.lightVectors;
			buffer[0] = 0.0f;
			buffer[1] = 0.0f;
			buffer[2] = -1.0f;
			buffer[3] = 1.0f;
			scene.lightCount++;
		}
		scene.prepareFrame();
		updateResolution();
		clearBuffers();
		// node.computeTransform receives scene.viewMatrix as both its input and its output before
		// the two scene passes run.
		node.computeTransform(scene.viewMatrix, scene.viewMatrix);
		scene.renderScene(true);
		scene.renderScene(false);
		flush();
	}

	/**
	 * Stores the consumer that flush feeds, and announces the current buffer size and the 24-bit
	 * colour model to it.
	 */
	@Override
	public final void startProduction(ImageConsumer consumer) {
		this.consumer = consumer;
		consumer.setDimensions(bufferWidth, bufferHeight);
		consumer.setColorModel(colorModel);
	}

	public void bxSWRender() {
	}

	/**
	 * Clips in view space against the near plane, keeping vertices with z + nearPlane <= 0, that
	 * is z <= -nearPlane. Each crossing point is interpolated in x, y, z, u, v and intensity and
	 * then projected around the buffer centre, which yields the screen position, recipZ and uOverZ
	 * in the same scaled form drawFace produces.
	 */
	private int clipNear(int count) {
		Vertex prev = inputPoly[count - 1];
		float prevDepth = prev.z + nearPlane;
		int prevInside = !(prevDepth <= 0.0f) ? 0 : 1;
		int outCount = 0;
		for (int index = 0; index < count; index++) {
			Vertex cur = inputPoly[index];
			float curDepth = cur.z + nearPlane;
			int curInside = !(curDepth <= 0.0f) ? 0 : 1;
			if ((prevInside ^ curInside) != 0) {
				// Example with nearPlane 1: prev.z = -3 (distance -2) and cur.z = 1 (distance 2)
				// give ratio -2 / -4 = 0.5, so the new vertex lies halfway, at z = -1.
				float ratio = prevDepth / (prevDepth - curDepth);
				Vertex clip = clipPool[clipPoolIndex++];
				clip.z = -nearPlane;
				float cx = clip.x = prev.x + (cur.x - prev.x) * ratio;
				float cy = clip.y = prev.y + (cur.y - prev.y) * ratio;
				// project the new vertex onto the screen
				float scale = focalLength / nearPlane;
				clip.screenX = cx * scale + centerX;
				// View y grows upward while screen y grows downward, hence the minus sign.
				clip.screenY = -cy * scale + centerY;
				float recip = scale * depthScale;
				clip.recipZ = recip;
				if (textured) {
					clip.uOverZ = (clip.u = prev.u + (cur.u - prev.u) * ratio) * recip * texScale;
					clip.vOverZ = (clip.v = prev.v + (cur.v - prev.v) * ratio) * recip * texScale;
				}
				if (shaded)
					clip.intensity = prev.intensity + (cur.intensity - prev.intensity) * ratio;
				outputPoly[outCount++] = clip;
			}
			if (curInside != 0)
				outputPoly[outCount++] = cur;
			prevInside = curInside;
			prev = cur;
			prevDepth = curDepth;
		}
		return outCount;
	}

	/**
	 * Rasterises a convex polygon of count vertices. It finds the topmost vertex, walks one edge
	 * chain forward through the list and the other backward, sets up the next edge whenever one
	 * runs out of rows, and fills one span per row between the two. The array needs room for 2 *
	 * count entries. remaining starts at count - 1 and loses one per exhausted edge; when it
	 * reaches zero, every edge has been walked.
	 */
	private void drawTriangleSpans(Vertex[] vertices, int count) {
		// duplicate the vertex list so both edge walkers can wrap around
		System.arraycopy(vertices, 0, vertices, count, count);
		int top = 0;
		for (int index = 1; index < count; index++) {
			if (vertices[index].screenY < vertices[top].screenY)
				top = index;
		}
		int rightIndex = top + count;
		setupLeftEdge(vertices[top++], vertices[top]);
		setupRightEdge(vertices[rightIndex--], vertices[rightIndex]);
		int remaining = count - 1;
		while (true) {
			if (leftRows > 0 && rightRows > 0) {
				// Stops once the rows reach the bottom of the buffer.
				if (leftRowOffset >= pixelCount)
					return;
				// Untextured faces, including those whose texture size setupObject rejected, are
				// filled by drawSpanShaded.
				if (textured) {
					if (filtering)
						drawSpanFilteredTexture();
					else
						drawSpanTexture();
				} else {
					drawSpanShaded();
				}
				stepEdges();
				continue;
			}
			// An edge with no rows left, whether horizontal or finished, is replaced by the next
			// edge in its direction; both sides can be replaced in the same pass.
			if (leftRows == 0) {
				if (--remaining == 0)
					return;
				setupLeftEdge(vertices[top++], vertices[top]);
			}
			if (rightRows == 0) {
				if (--remaining == 0)
					return;
				setupRightEdge(vertices[rightIndex--], vertices[rightIndex]);
			}
		}
	}

	/**
	 * Ends the frame. When antialiasing, it restores the view-size arrays as colorBuffer and
	 * depthBuffer and reduces the double-size image into colorBuffer. It then pushes colorBuffer
	 * to the stored consumer and repaints the canvas when getGraphics returns a context.
	 */
	private void flush() {
		if (antialias) {
			// average each 2x2 block of the double-size buffer
			bufferWidth = scene.viewWidth;
			bufferHeight = scene.viewHeight;
			int[] swap = prevColorBuffer;
			prevColorBuffer = colorBuffer;
			colorBuffer = swap;
			int[] depthSwap = prevDepthBuffer;
			prevDepthBuffer = depthBuffer;
			depthBuffer = depthSwap;
			int srcIndex = 0;
			int dstIndex = 0;
			int srcRowStride = bufferWidth << 1;
			for (int y = 0; y < bufferHeight; y++) {
				for (int x = 0; x < bufferWidth; x++) {
					int c00 = prevColorBuffer[srcIndex];
					int c01 = prevColorBuffer[srcIndex + 1];
					int c10 = prevColorBuffer[srcIndex + srcRowStride];
					int c11 = prevColorBuffer[srcIndex + srcRowStride + 1];
					// Each channel is summed in its own byte lane and then shifted right by 2.
					// Four reds of 255 sum to 0x3FC0000, which >> 2 and the mask bring back to
					// 0xFF0000; any alpha bits are dropped.
					colorBuffer[dstIndex++] = (((c00 & 0xFF0000) + (c01 & 0xFF0000) + (c10 & 0xFF0000) + (c11 & 0xFF0000)) >> 2 & 0xFF0000)
							+ (((c00 & 0xFF00) + (c01 & 0xFF00) + (c10 & 0xFF00) + (c11 & 0xFF00)) >> 2 & 0xFF00)
							+ (((c00 & 0xFF) + (c01 & 0xFF) + (c10 & 0xFF) + (c11 & 0xFF)) >> 2 & 0xFF);
					srcIndex += 2;
				}
				// Skips the second source row, already read as c10 and c11.
				srcIndex += srcRowStride;
			}
		}
		if (consumer != null) {
			// SINGLEFRAMEDONE leaves the image open for further frames.
			consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
			consumer.setPixels(0, 0, bufferWidth, bufferHeight, colorModel, colorBuffer, 0, bufferWidth);
			consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
			Graphics graphics = getGraphics();
			if (graphics != null) {
				paint(graphics);
				graphics.dispose();
			}
		}
	}

	/**
	 * Draws one triangle. It copies the three vertices into vertexA to vertexC scaled to the
	 * buffer, so the caller's vertices stay unchanged, and premultiplies u and v by recipZ and
	 * texScale for perspective-correct mapping. It clips only against the planes named in the
	 * combined clip code and fills the result as a fan. setupObject must already have run, because
	 * textured, shaded and texScale steer every stage.
	 */
	@Override
	public final void drawFace(Vertex first, Vertex second, Vertex third) {
		int clipMask;
		int count = 3;
		vertexA.x = first.x;
		vertexA.y = first.y;
		vertexA.z = first.z;
		vertexA.intensity = first.intensity;
		vertexA.clipCode = first.clipCode;
		vertexA.screenX = first.screenX * resolutionScale;
		vertexA.screenY = first.screenY * resolutionScale;
		vertexA.recipZ = (first.recipZ * resolutionScale) * depthScale;
		vertexB.x = second.x;
		vertexB.y = second.y;
		vertexB.z = second.z;
		vertexB.intensity = second.intensity;
		vertexB.clipCode = second.clipCode;
		vertexB.screenX = second.screenX * resolutionScale;
		vertexB.screenY = second.screenY * resolutionScale;
		vertexB.recipZ = (second.recipZ * resolutionScale) * depthScale;
		vertexC.x = third.x;
		vertexC.y = third.y;
		vertexC.z = third.z;
		vertexC.intensity = third.intensity;
		vertexC.clipCode = third.clipCode;
		vertexC.screenX = third.screenX * resolutionScale;
		vertexC.screenY = third.screenY * resolutionScale;
		vertexC.recipZ = (third.recipZ * resolutionScale) * depthScale;
		if (textured) {
			vertexA.u = first.u;
			vertexA.v = first.v;
			vertexB.u = second.u;
			vertexB.v = second.v;
			vertexC.u = third.u;
			vertexC.v = third.v;
			vertexA.uOverZ = vertexA.u * vertexA.recipZ * texScale;
			vertexA.vOverZ = vertexA.v * vertexA.recipZ * texScale;
			vertexB.uOverZ = vertexB.u * vertexB.recipZ * texScale;
			vertexB.vOverZ = vertexB.v * vertexB.recipZ * texScale;
			vertexC.uOverZ = vertexC.u * vertexC.recipZ * texScale;
			vertexC.vOverZ = vertexC.v * vertexC.recipZ * texScale;
		}
		// Clip-code bits as used here are 0x10 near, 1 left, 2 right, 4 top and 8 bottom. A zero
		// mask means the triangle is wholly inside, and clipping is skipped.
		if ((clipMask = vertexA.clipCode | vertexB.clipCode | vertexC.clipCode) != 0) {
			inputPoly = polyA;
			outputPoly = polyB;
			clipPoolIndex = 0;
			// The vertices start in outputPoly so that the swap before each stage moves them into
			// inputPoly.
			outputPoly[0] = vertexA;
			outputPoly[1] = vertexB;
			outputPoly[2] = vertexC;
			if ((clipMask & 0x10) != 0) {
				Vertex[] swap = outputPoly;
				outputPoly = inputPoly;
				inputPoly = swap;
				if ((count = clipNear(count)) < 3)
					return;
				// Vertices created on the near plane carry no clip codes, so after near clipping
				// every screen edge is tested.
				clipMask = 63;
			}
			if ((clipMask & 1) != 0) {
				Vertex[] swap = outputPoly;
				outputPoly = inputPoly;
				inputPoly = swap;
				if ((count = clipLeft(count)) < 3)
					return;
			}
			if ((clipMask & 2) != 0) {
				Vertex[] swap = outputPoly;
				outputPoly = inputPoly;
				inputPoly = swap;
				if ((count = clipRight(count)) < 3)
					return;
			}
			if ((clipMask & 4) != 0) {
				Vertex[] swap = outputPoly;
				outputPoly = inputPoly;
				inputPoly = swap;
				if ((count = clipTop(count)) < 3)
					return;
			}
			if ((clipMask & 8) != 0) {
				Vertex[] swap = outputPoly;
				outputPoly = inputPoly;
				inputPoly = swap;
				if ((count = clipBottom(count)) < 3)
					return;
			}
		} else {
			outputPoly = polyA;
			outputPoly[0] = vertexA;
			outputPoly[1] = vertexB;
			outputPoly[2] = vertexC;
		}
		// draw the clipped polygon as a triangle fan
		fanVertices[0] = outputPoly[0];
		// A polygon of n vertices becomes n - 2 triangles that share outputPoly[0], and each gets
		// its own gradients before its spans are drawn.
		for (int i = 1; i < count - 1; i++) {
			fanVertices[1] = outputPoly[i];
			fanVertices[2] = outputPoly[i + 1];
			setupGradients(fanVertices[0], fanVertices[1], fanVertices[2]);
			drawTriangleSpans(fanVertices, 3);
		}
	}
}
