package bratenia.ccma.simulator.overlay;

import bratenia.ccma.spin.system.BoundedSpinSystemCollection;

/**
 * A J-Coupling pair between two distinct Spin Groups.
 */
public final class SpinPair implements Comparable
{
  private final int low;
  private final int high;

  public SpinPair( int sg0, int sg1 )
  {
    // Both indices must be non-negative and different; a group cannot couple with itself.
    if ((sg0 < 0) || (sg1 < 0) || (sg0 == sg1))
      throw new IllegalArgumentException();

    low = Math.min( sg0, sg1 );
    high = Math.max( sg0, sg1 );
  }

  /**
   * @param spinGroup Spin Group index.
   * @return Whether this pair involves the spin group.
   */
  public boolean contains( int spinGroup )
  {
    return (spinGroup == low) || (spinGroup == high);
  }

  public int getLow()
  {
    return low;
  }

  public int getHigh()
  {
    return high;
  }

  /**
   * @param spinGroup Spin Group index.
   * @return The Spin Group index on the other side of the link.
   */
  public int getOther( int spinGroup )
  {
    int other;

    if (spinGroup == low)
      other = high;
    else if (spinGroup == high)
      other = low;
    else
      throw new IllegalArgumentException();

    return other;
  }

  /**
   * @param ss Spin System collection to check activity in.
   * @param spinsys Spin System index.
   * @return Whether both Spin Groups of this pair are valid spin definitions
   * in the specified spin system.
   */
  public boolean isActiveIn( BoundedSpinSystemCollection ss, int spinsys )
  {
    return ss.isValidSpinDefinition( spinsys, low )
        && ss.isValidSpinDefinition( spinsys, high );
  }

  @Override
  public boolean equals( Object obj )
  {
    boolean chk = false;
    if (obj instanceof SpinPair)
    {
      SpinPair jch = (SpinPair) obj;
      chk = (this.low == jch.low) && (this.high == jch.high);
    }
    return chk;
  }

  @Override
  public int hashCode()
  {
    // Example: {2, 5} hashes to 2 + 5000 = 5002; indices of 1000 or more can collide, which only
    // affects hashing, not equality.
    return low + 1000 * high;
  }

  public int compareKeys( SpinPair o )
  {
    // Subtraction cannot overflow because both indices are non-negative.
    int cmp = this.low - o.low;
    if (cmp == 0)
      cmp = this.high - o.high;
    return cmp;
  }

  @Override
  public String toString()
  {
    return "{" + low + ", " + high + "}";
  }

  @Override
  public int compareTo( Object o )
  {
    // Throws ClassCastException for anything but a SpinPair.
    return compareKeys( (SpinPair) o );
  }
}
