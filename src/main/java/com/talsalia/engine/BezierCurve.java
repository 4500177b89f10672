/*
 * Evaluates a cubic Bezier curve from four control points, giving both the point and the first
 * derivative at a parameter t. setPoint fills the points by index 0 to 3, and any point not yet
 * set stays at (0,0). x(int) and y(int) read a control point back, while x(double) and y(double)
 * evaluate the curve itself, so an int argument such as x(1) picks the control-point overload.
 */
package com.talsalia.engine;

public class BezierCurve
{
   private double[][] mPoints;
   
   public BezierCurve()
   {
      mPoints = new double[4][2];
   }
   
   public void setPoint(int index, double x, double y)
   {
      // An index outside 0..3 is ignored without error, leaving the curve unchanged.
      if (index < 0 || index >= 4)
      {
         return;
      }
      
      mPoints[index][0] = x;
      mPoints[index][1] = y;
   }
   
   public double x(int index)
   {
      // Reading an index outside 0..3 yields 0.0 rather than throwing.
      if (index < 0 || index >= 4)
      {
         return 0.0;
      }
      
      return mPoints[index][0];
   }
   
   public double y(int index)
   {
      if (index < 0 || index >= 4)
      {
         return 0.0;
      }
      
      return mPoints[index][1];
   }
   
   // return point on curve at specified parameter t
   public double x(double t)
   {
      // Bernstein weights: t=0 returns point 0, t=1 returns point 3, and t=0.5 weights the points
      // 1/8, 3/8, 3/8, 1/8; t is not clamped, so values outside 0..1 extrapolate.
      final double it = 1 - t;
      return
         (it * it * it * mPoints[0][0]) +
         (3 * it * it * t * mPoints[1][0]) +
         (3 * it * t * t * mPoints[2][0]) +
         (t * t * t * mPoints[3][0]);
   }
   
   // return point on curve at specified parameter t
   public double y(double t)
   {
      final double it = 1 - t;
      return
         (it * it * it * mPoints[0][1]) +
         (3 * it * it * t * mPoints[1][1]) +
         (3 * it * t * t * mPoints[2][1]) +
         (t * t * t * mPoints[3][1]);
   }
   
   // return x derivative at specified parameter
   public double dx(double t)
   {
      // At t=0 this reduces to 3*(x1 - x0), the tangent leaving the first point.
      return (-3 * (1 - t) * (1 - t)) * mPoints[0][0] +
         (3 * (1 - t) * (1 - t) - 6*t*(1 - t)) * mPoints[1][0] +
         (6 * t * (1 - t) - 3*t*t) * mPoints[2][0] +
         (3 * t * t) * mPoints[3][0];
   }
   
   // return y derivative at specified parameter
   public double dy(double t)
   {
      return (-3 *(1 - t) * (1 - t)) * mPoints[0][1] +
         (3 *(1 - t) * (1 - t) - 6*t*(1 - t)) * mPoints[1][1] +
         (6*t*(1 - t) - 3*t*t) * mPoints[2][1] +
         (3*t*t) * mPoints[3][1];
   }
   
}
