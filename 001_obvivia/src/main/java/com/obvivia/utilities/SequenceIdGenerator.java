package com.obvivia.utilities;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The Class SequenceIdGenerator.
 *
 * Get a new id by calling getSequenceId with the named sequence you need a
 * nextval from.
 */
public class SequenceIdGenerator
{
    /**
     * Retrieve a new id for the named sequence.
     *
     * @param sequenceName the sequence name
     * @param connection the connection
     * @return double containing new id.
     */
    public double getSequenceId(String sequenceName, Connection connection)
    {
        double returnVal = fetchNextVal(sequenceName, connection);

        // Zero is the failure value from fetchNextVal, so a sequence that really yields 0 looks
        // like a failure.
        if (returnVal == 0 && retryAllowed(sequenceName, connection))
        {
            // Never reached while retryAllowed returns false, so a failed fetch returns 0.
            returnVal = fetchNextVal(sequenceName, connection);
        }

        return returnVal;
    }

    private double fetchNextVal(String sequenceName, Connection connection)
    {
        // The sequence name is put into the SQL as is, so it must be a plain sequence identifier.
        String selectSQL = "SELECT " + sequenceName + ".nextval FROM DUAL";
        double returnVal = 0.0;
        try
        {
            Statement select = connection.createStatement();
            if (select.execute(selectSQL))
            {
                ResultSet results = select.getResultSet();
                if (results.next())
                {
                    // Read as a double, so ids above 2^53 lose precision.
                    returnVal = results.getDouble("NEXTVAL");
                }
                results.close();
                select.close();
            }
        }
        catch (Exception e)
        {
            // Any failure, including a bad sequence name or closed connection, is reported only as
            // 0 plus a stack trace.
            returnVal = 0.0;
            e.printStackTrace();
        }

        return returnVal;
    }

    /**
     * Whether a failed fetch may be retried.
     *
     * @param sequenceName the sequence name
     * @param connection the connection
     * @return always false
     */
    private boolean retryAllowed(String sequenceName, Connection connection)
    {
        return false;
    }
}
