/*
 * Keeps the last N angles, in radians, in a ring buffer and returns their weighted circular mean.
 * Weighted sine and cosine sums are recombined with atan2, so 350° and 10° average to 0° rather
 * than 180°. The newest sample weighs N and the one before it N-1, down to 1 for the oldest in a
 * full buffer.
 */
package de.jalmetix.utils;

public class WindowMeanAngle
  {
    // Data
    private double[]        mValues;
    private int             mNumberOfFrames;
    private int             mCurrentIndex;
    private boolean         mIsFull;
    /**
     * NaN until the first putValue.
     */
    private double          mAverageValue = Double.NaN;

    // Constructor
    public WindowMeanAngle(int numberOfFrames)
    {
      // numberOfFrames must be at least 1, because with 0 the first putValue indexes an empty
      // array.
      this.mNumberOfFrames = numberOfFrames;
      this.mCurrentIndex   = 0;
      this.mValues         = new double[numberOfFrames];
    }

    /**
     * Add value to buffer
     *
     * @param       - double value
     * @return      - return updated average value
     */
    public double putValue(double aValue)
    {
      this.mValues[this.mCurrentIndex] = aValue;
      if(this.mCurrentIndex == this.mNumberOfFrames - 1)
        {
          this.mCurrentIndex = 0;
          this.mIsFull       =  true;
        }
      else
        {
          this.mCurrentIndex++;
        }
      this.updateAverageValue();
      return this.getAverage();
    }

    /**
     * Return the average value
     *
     * @return  - double value
     */
    public double getAverage()
    {
      return this.mAverageValue;
    }

    /**
     * Calculate new average value
     */
    @SuppressWarnings("Duplicates")
    private void updateAverageValue()
    {
      int myNumberOfValues  = (this.mIsFull) ? this.mNumberOfFrames : this.mCurrentIndex;
      if(myNumberOfValues == 1)
        {
          this.mAverageValue = this.mValues[0];
          return;
        }
      double mySinSum       =  0d;
      double myCosSum       =  0d;
      // Index of the newest sample. Right after a wrap it is -1, which the weight formula still
      // maps to weight N for slot N-1. With N=3 and the newest sample in slot 1, slots 0, 1 and 2
      // get weights 2, 3 and 1.
      int mySubtrahent      = (this.mCurrentIndex - 1) % this.mNumberOfFrames;
      int myWeight          =  0;
      for(int i = 0; i < myNumberOfValues; i++)
        {
          myWeight   = this.mNumberOfFrames + i - mySubtrahent;
          myWeight   = (myWeight > this.mNumberOfFrames) ? myWeight - this.mNumberOfFrames : myWeight;
          mySinSum  += Math.sin(this.mValues[i]) * myWeight;
          myCosSum  += Math.cos(this.mValues[i]) * myWeight;
        }
      // N(N+1)/2 is the sum of the weights 1..N. It scales both sums equally, so it leaves the
      // atan2 result unchanged.
      double myDivisor  = this.mNumberOfFrames * (this.mNumberOfFrames + 1) / 2;
      this.mAverageValue = Math.atan2(mySinSum / myDivisor, myCosSum / myDivisor);
    }
  }
