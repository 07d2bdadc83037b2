/*
 * Three-component float vector; normalize divides each component by AppUtil.sqrtFloat of the
 * squared length.
 */
package se.pridatra.lp.gui.m3d;

import se.pridatra.lp.util.AppUtil;

public class Vector3 {
	public float x;
	public float y;
	public float z;

	public final void normalize() {
		float norm = AppUtil.sqrtFloat(
				this.x * this.x + this.y * this.y + this.z * this.z, 12);
		this.x /= norm;
		this.y /= norm;
		this.z /= norm;
	}
}
