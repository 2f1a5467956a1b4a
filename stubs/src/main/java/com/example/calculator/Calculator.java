/*
 * Stand-in for outside code that cannot be had: the calculator web service that the sample
 * application's SMS services call (see CalculatorServer).
 */
package com.example.calculator;

/**
 * The operations of the calculator service. The label names the calculation in the result text.
 */
public class Calculator {

	public Calculation add(double a, double b, String label) {
		double value = a + b;
		return new Calculation(value, label + ": " + a + " + " + b + " = " + value);
	}

	/**
	 * A zero divisor fails, which the service answers with a SOAP fault.
	 */
	public Calculation divide(double a, double b, String label) {
		if (b == 0) {
			throw new ArithmeticException("Division by zero");
		}
		double value = a / b;
		return new Calculation(value, label + ": " + a + " / " + b + " = " + value);
	}
}
