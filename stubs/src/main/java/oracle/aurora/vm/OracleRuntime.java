package oracle.aurora.vm;

/**
 * Stand-in for the Oracle database's Java VM runtime: the session's maximum memory size, starting at
 * this VM's own limit and kept as set.
 */
public class OracleRuntime
{
   private static long maxMemorySize = Runtime.getRuntime().maxMemory();

   public static long getMaxMemorySize() { return maxMemorySize; }

   public static void setMaxMemorySize(long size) { maxMemorySize = size; }
}
