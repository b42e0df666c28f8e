/*
 * Maps an angle in degrees to the direction whose 90-degree quadrant is centred on that axis.
 */
package cz.melleza.grada.ebookreader.tools;

public enum Direction
{
    up, down, left, right;

    /**
     * Ranges are half-open: 45 gives up, 135 gives left, and negative angles or 360 and above give
     * left.
     */
    public static Direction fromAngle(double angle)
    {
        if(inRange(angle, 45, 135))
        {
            return Direction.up;
        }
        else if(inRange(angle, 0,45) || inRange(angle, 315, 360))
        {
            return Direction.right;
        }
        else if(inRange(angle, 225, 315))
        {
            return Direction.down;
        }
        else
        {
            return Direction.left;
        }

    }

    private static boolean inRange(double angle, float init, float end)
    {
        return (angle >= init) && (angle < end);
    }
}
