package oracle.aurora.vm;

/**
 * Stand-in for the Oracle database's Java VM runtime (placeholder, to be completed).
 */
public class OracleRuntime
{
   public static long getMaxMemorySize() { return Runtime.getRuntime().maxMemory(); }

   public static void setMaxMemorySize(long size) { }
}
