package bratenia.ccma.sensitivity;

/**
 * A value that depends on pH, such as a cluster center or width, as drawn by the sensitivity
 * chart.
 */
interface PhFunction {

	/**
	 * @param ph the pH at which to evaluate
	 * @return the value of the function at that pH
	 */
	double evaluate(double ph);
}
