/*
 * Does double arithmetic through BigDecimal values built from Double.toString, so operands keep
 * their shortest decimal form. For example, add(0.1, 0.2) returns 0.3, not 0.30000000000000004.
 * Each result is turned back into a double at the end.
 */
package com.galrarel.androidtrade.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class DoubleUtil implements Serializable {

	private static final long serialVersionUID = -3345205828566485102L;
	
	//默认除法运算精度
	private static final Integer DEF_DIV_SCALE = 2;

	
	public static Double divide(Double dividend, Double divisor) {
		// Uses two fraction digits with HALF_UP, so divide(2.0, 3.0) gives 0.67.
		return divide(dividend, divisor, DEF_DIV_SCALE);
	}
	
	/**
	 * 提供（相对）精确的除法运算，当发生除不尽的情况时，由scale参数指定精度，以后的数字四舍五入。
	 * 
	 * 被除数
	 * 除数
	 * 表示表示需要精确到小数点以后几位。
	 * 商
	 */
	public static Double divide(Double dividend, Double divisor, Integer scale) {
		if (scale < 0) {
			throw new IllegalArgumentException("The scale must be a positive integer or zero");
		}
		BigDecimal bigDividend =    new BigDecimal(Double.toString(dividend));
		BigDecimal bigDivisor =    new BigDecimal(Double.toString(divisor));
		// A zero divisor makes BigDecimal throw ArithmeticException. Null arguments fail on
		// unboxing, and NaN or infinite values cannot be parsed into a BigDecimal.
		return bigDividend.divide(bigDivisor, scale,    RoundingMode.HALF_UP).doubleValue();
	}

	public static Double add(Double a,Double b){
		BigDecimal b1 = new BigDecimal(Double.toString(a));
		BigDecimal b2 = new BigDecimal(Double.toString(b));
		return b1.add(b2).doubleValue();
	}
	public static Double mul(Double a,Double b){
		BigDecimal b1 = new BigDecimal(Double.toString(a));
		BigDecimal b2 = new BigDecimal(Double.toString(b));
		return b1.multiply(b2).doubleValue();
	}
	/**
	 * 提供精确的小数位四舍五入处理。
	 * @param v 需要四舍五入的数字
	 * @param scale 小数点后保留几位
	 * @return 四舍五入后的结果
	 */
	public static double round(double v,int scale){
		if(scale<0){
			throw new IllegalArgumentException("The scale must be a positive integer or zero");
		}
		BigDecimal b = new BigDecimal(Double.toString(v));
		BigDecimal one = new BigDecimal("1");
		// Dividing by one at the given scale only rounds: round(2.345, 2) gives 2.35 because the
		// text "2.345" is exact.
		return b.divide(one, scale, RoundingMode.HALF_UP).doubleValue();
	}

	public static double sub(Double v1,Double v2){
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.subtract(b2).doubleValue();
	}
	
}
