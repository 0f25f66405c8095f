package bratenia.ccma.g.a.a.sort;

import java.util.Comparator;

import javafx.scene.paint.Color;

class ColorComparator implements Comparator<Color> {
	
    public ColorComparator() { }

    /**
     * Compare two Color objects by a weighted sum of their RGB values;
     * a null color sorts last.
     */
	@Override
	public int compare(final Color color1, final Color color2) {
		// The green channel weighs ten times red and red five hundred times blue, so green
		// dominates the order. Null gets the largest possible sum and sorts after every color.
		double sum1 = (color1 == null) ? (Double.MAX_VALUE) : 
					  ((color1.getRed()*500.0)+(color1.getGreen()*5000.0)+(color1.getBlue()));
		double sum2 = (color2 == null) ? (Double.MAX_VALUE) :
		              ((color2.getRed()*500.0)+(color2.getGreen()*5000.0)+(color2.getBlue()));
		// Comparing explicitly avoids casting a double difference to int, which would drop
		// fractions below one.
		return (sum1 < sum2) ? -1 : (sum1 > sum2) ? 1 : 0;
	}
}
