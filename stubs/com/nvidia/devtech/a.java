// Stand-in for NVIDIA's com.nvidia.devtech.a, which is not served: only the view-scaling
// settings that Backgammon sets.
package com.nvidia.devtech;

public class a {
    public static boolean m_bForceViewScalingOff;
    public static int m_nForceViewScalingWidth;
    public static int m_nForceViewScalingHeight;
}
