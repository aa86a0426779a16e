/*
 * Builds a unit circle once as a triangle-fan vertex buffer and draws it as a translucent blue
 * disc, moved to the position and scaled by the accuracy last passed to setLocation, so
 * setLocation should run before draw.
 */
package rs.jallerex;

import android.util.FloatMath;

import com.nutiteq.components.MapPos;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class MyLocationCircle {
	private float circleRadius;
	private MapPos internalOrigin;
	private float circleX,circleY, circleAccurancy;
	private FloatBuffer circleVertBuf;
	private static final int NR_OF_CIRCLE_VERTS = 48;

	/**
	 * Steps of 7.5 degrees give exactly 360 / 7.5 = 48 rim points, matching NR_OF_CIRCLE_VERTS, so
	 * center, rim and closing point fill the 600-byte buffer.
	 */
	MyLocationCircle() {
		// center + circle points + closing point, 3 floats of 4 bytes each
		ByteBuffer byteBuf = ByteBuffer.allocateDirect((NR_OF_CIRCLE_VERTS + 2) * 12);
		byteBuf.order(ByteOrder.nativeOrder());
		circleVertBuf = byteBuf.asFloatBuffer();
		float angle = 0;
		float step = 7.5f;

		// center of circle
		circleVertBuf.put(0.0f);
		circleVertBuf.put(0.0f);
		circleVertBuf.put(0.0f);

		while (angle < 360) {
			circleVertBuf.put(FloatMath.cos(angle * 0.017453292f));
			circleVertBuf.put(FloatMath.sin(angle * 0.017453292f));
			circleVertBuf.put(0.0f);
			angle += step;
		}
		// End with last point
		circleVertBuf.put(1.0f);
		circleVertBuf.put(0.0f);
		circleVertBuf.put(0.0f);

		// Rewinds the buffer so glVertexPointer reads from the center vertex.
		circleVertBuf.position(0);
	}

	public void draw(GL10 gl, float zoom) {
		// An accuracy of 1000 gives a radius of 36 map units.
		circleRadius = 0.036f*circleAccurancy;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glColor4f(0.0f, 0.0f, 1.0f, 0.2f);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, circleVertBuf);
		// The push/pop pair keeps the translation and scale from leaking into later drawing.
		gl.glPushMatrix();
		gl.glTranslatef(circleX, circleY, 0);
		gl.glScalef(circleRadius, circleRadius, 1.0f);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, NR_OF_CIRCLE_VERTS + 2);
		gl.glPopMatrix();
	}
	
	public void setLocation(float accurancy, MapPos location) {
		internalOrigin = JalleRex.instance.projection.toInternal(180000, 161000);
		circleX = (float)location.x;
		circleY = (float)location.y;
		circleAccurancy = accurancy;
		// Readings under 36 fall back to 1000, so small accuracies show the wide default disc.
		if (circleAccurancy < 36) {
			circleAccurancy = 1000f;
		}
	}
}
