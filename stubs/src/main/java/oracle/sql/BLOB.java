package oracle.sql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

/**
 * Stand-in for the Oracle JDBC driver's BLOB, as the OracleDriver stand-in returns it for an
 * empty_blob RETURN ... INTO ? block: the bytes written to getBinaryOutputStream() are stored in
 * that row's column when the stream is closed.
 */
public class BLOB extends SerialBlob
{
   private final PreparedStatement update;

   /** @param update the UPDATE that writes the column from its parameter 1 */
   public BLOB(PreparedStatement update) throws SQLException
   {
      // Reads see these empty bytes, not what the stream stores, unlike Oracle's BLOB.
      super(new byte[0]);
      this.update = update;
   }

   public OutputStream getBinaryOutputStream()
   {
      return new ByteArrayOutputStream()
      {
         public void close() throws IOException
         {
            try
            {
               update.setBytes(1, toByteArray());
               update.executeUpdate();
               update.close();
            }
            catch (SQLException e)
            {
               throw new IOException(e);
            }
         }
      };
   }
}
