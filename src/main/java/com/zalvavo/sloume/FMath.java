/*
 * Float-returning wrappers over java.lang.Math that cast double results down to float or int, plus
 * angle constants, a modulus whose result never goes negative, and a ranged random number.
 */
package com.zalvavo.sloume;

public class FMath {

	public static final float PI = (float)Math.PI; 
	/**
	 * TAU equals 2·PI and PI_2 equals PI/2, both rounded to float.
	 */
	public static final float TAU = 6.2831855f;
	public static final float PI_2 = 1.5707964f; 
	
	/**
	 * @param r [-1;1]
	 */
	public static float acos(float r) {
		return (float)Math.acos(r);
	}
	/**
	 * @param r [-1;1]
	 */
	public static float asin(float r) {
		return (float)Math.asin(r);
	}
	public static float atan(double r) {
		return (float)Math.atan(r);
	}
	public static float atan2(double y, double x) {
		return (float)Math.atan2(y, x);
	}
	public static int ceil(float fl) {
		return (int)Math.ceil(fl);		
	}
	public static float cos(double r) {
		return (float)Math.cos(r);
	}
	public static float exp(double r) {
		return (float)Math.exp(r);
	}
	public static int floor(float n) {
		return (int)Math.floor(n);
	}
	public static float hypot(double x, double y) {
		return (float)Math.hypot(x, y);
	}
	public static float log(double r) {
		return (float)Math.log(r);
	}
	/**
	 * Result always lies in [0, |b|): a negative b flips the signs of both operands first. For
	 * example mod(-7,3) gives -1+3=2, and mod(7,-3) becomes mod(-7,3) and also gives 2; b of zero
	 * throws ArithmeticException.
	 */
	public static int mod(int a,int b) {
		if (b<0) {
			a = -a;
			b = -b;
		}
		return a >= 0 ? a % b : (a % b == 0 ? 0 : a % b + b);
	}
	public static float pow(double  r, double s) {
		return (float)Math.pow(r, s);
	}
	public static float random() {
		return (float)Math.random();
	}
	/**
	 * Scales random() linearly into the range; for example random(2,6) with random() at 0.25 gives
	 * 3.
	 */
	public static float random(float min,float max) {
		return min + random() * (max - min);
	}
	public static float sin(double r) {
		return (float)Math.sin(r);
	}
	public static float sqrt(double r) {
		return (float)Math.sqrt(r);
	}
	public static float tan(double r) {
		return (float)Math.tan(r);
	}
	/**
	 * For example PI_2 gives 90.
	 */
	public static float toDegrees(float rad) {
		return rad * 180 / FMath.PI;
	}
	
}
