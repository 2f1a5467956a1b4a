/*
 * Stand-in for outside code that cannot be had: the result type of the calculator web service
 * (see CalculatorServer).
 */
package com.example.calculator;

/**
 * A computed value and a line of text describing the calculation.
 */
public class Calculation {

	private double value;

	private String text;

	public Calculation() {
	}

	public Calculation(double value, String text) {
		this.value = value;
		this.text = text;
	}

	public double getValue() {
		return value;
	}

	public String getText() {
		return text;
	}
}
