/*
 * Wraps another InputStream and keeps one running byte total in readCnt, shared by all three read
 * methods, so mixing single-byte and buffered reads still adds up to one count. While the total
 * stays within the limit given at construction, crossing 5, 10 or 20 MB is logged at SEVERE. Once
 * the total passes the limit, an ExecutionException is thrown, unless IS_DRESPECIFIC is set, in
 * which case data keeps flowing unchecked. The other stream methods go straight to the wrapped
 * stream and leave the count alone.
 */
package com.zoho.deluge.file;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.error.ExecutionException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to track invoke URL file size
 */
public class LimitedStreamReader extends InputStream {

    private final InputStream        in;
    private final int                limitInBytes;
    /**
     * The thresholds are doubles, so comparisons with the int count run in floating point: five_mb
     * is 5242880, ten_mb 10485760 and twenty_mb 20971520.
     */
    private final Double             one_mb     = 1024 * 1024d;
    private final Double             five_mb    = 5 * one_mb;
    private final Double             ten_mb     = 2 * five_mb;
    private final Double             twenty_mb  = 2 * ten_mb;
    /**
     * Each flag lets its milestone be logged at most once per instance.
     */
    private boolean                  five_reached      = false;
    private boolean                  ten_reached       = false;
    private boolean                  twenty_reached        = false;
    /**
     * When true, each counted byte weighs as two for milestone logging and picks the response
     * message key on overflow; the limit check itself uses the raw count.
     */
    private boolean                  isString    = false;
  private int                    readCnt    = 0;
  public static final Logger     LOGGER = Logger.getLogger(LimitedStreamReader.class.getName());

  /**
   * Read once when the class loads, so the same value applies to every instance for the life of
   * the JVM.
   */
  private static final boolean   IS_DRESPECIFIC = ClientServiceFactory.getInstance().isDRESpecific();

  public LimitedStreamReader ( InputStream in, int limitInBytes )
  {
    // Zero and negative limits are rejected up front, so the limit check never starts already
    // exceeded.
    if ( limitInBytes < 1 )
    {
      throw new IllegalArgumentException ( limitInBytes + " is not a finite number" );
    }

    this.in = Objects.requireNonNull ( in );
    this.limitInBytes = limitInBytes;
  }

    public LimitedStreamReader ( InputStream in, int limitInBytes, boolean isString )
    {
        this(in, limitInBytes);
        // Delegating first means the limit validation also runs for this constructor.
        this.isString = isString;
    }

    @Override
  public int read () throws IOException
  {
    int c = in.read();
    if(c == -1)
    {
        return -1;
    }
    // The byte is counted before the comparison, so with limitInBytes 3 the fourth byte is the
    // first to fail, and it has already been taken from the wrapped stream.
    if(++readCnt <= limitInBytes )
    {
        // Only one milestone can log per call because of the else-if chain; for example, a string
        // with 2621440 bytes read weighs 5242880 and meets five_mb.
        if(readCnt * (isString ? 2 : 1) >= twenty_mb && !twenty_reached)
        {
            twenty_reached = true;
            LOGGER.log(Level.SEVERE, "The size of the {0}} is greator than 20MB ::::size ={1}", new Object[]{isString ? "String" : "File", readCnt * (isString ? 2 : 1)});
        }
        else if(readCnt * (isString ? 2 : 1) >= ten_mb && !ten_reached)
        {
            ten_reached = true;
            LOGGER.log(Level.SEVERE, "The size of the {0}} is greator than 10MB ::::size ={1}",new Object[]{isString ? "String" : "File", readCnt * (isString ? 2 : 1)});
        }
        else if(readCnt * (isString ? 2 : 1) >= five_mb && !five_reached)
        {
            five_reached = true;
      			LOGGER.log(Level.SEVERE, "The size of the {0}} is greator than 5MB ::::size ={1}",new Object[]{isString ? "String" : "File", readCnt * (isString ? 2 : 1)});
        }

      return c;
    }
    else
    {
        // Past the limit, bytes are returned but no milestone logging happens any more, since only
        // the within-limit branch logs.
        if(IS_DRESPECIFIC)
        {
            return c;
        }
        if(isString)
        {
            // The argument is the limit divided by one_mb as a double, so a 10485760 limit is
            // reported as "10.0".
            throw ExecutionException.getInstance(101, "invokeResponselimitMsg", "invokeResponselimitMsg", new String[]{"" + (limitInBytes / one_mb)},-1);
        }
        else {
            throw ExecutionException.getInstance(101, "invokefileLimitError", "invokefileLimitError", new String[] {"" + (limitInBytes / one_mb)},-1);
        }

    }
  }

    public int read(byte b[]) throws IOException {
        int n = in.read(b);
        // The whole chunk is added before the check, so a read that crosses the limit throws even
        // though part of it fit, and those bytes already sit in b.
        if ((readCnt += n) <= limitInBytes )
        {
            // One large read can jump several thresholds; only the highest unflagged one logs now,
            // and lower ones log on later calls that still meet them.
            if(readCnt * (isString ? 2 : 1) >= twenty_mb && !twenty_reached)
            {
                twenty_reached = true;
              LOGGER.log(Level.SEVERE, "The size of the {0}} is greator than 20MB ::::size ={1}", new Object[]{isString ? "String" : "File", readCnt * (isString ? 2 : 1)});
            }
            else if(readCnt * (isString ? 2 : 1) >= ten_mb && !ten_reached)
            {
                ten_reached = true;
              LOGGER.log(Level.SEVERE, "The size of the {0}} is greator than 10MB ::::size ={1}",new Object[]{isString ? "String" : "File", readCnt * (isString ? 2 : 1)});
            }
            else if(readCnt * (isString ? 2 : 1) >= five_mb && !five_reached)
            {
                five_reached = true;
                LOGGER.log(Level.SEVERE, "The size of the {0}} is greator than 5MB ::::size ={1}",new Object[]{isString ? "String" : "File", readCnt * (isString ? 2 : 1)});
            }

          return n;
        }
        else
        {
            if(IS_DRESPECIFIC)
            {
                // the bytes are already in the buffer; hand them back instead of reading again
                return n;
            }
            if(isString)
            {
                throw ExecutionException.getInstance(101, "invokeResponselimitMsg", "invokeResponselimitMsg", new String[]{"" + (limitInBytes / one_mb)},-1);
            }
            else{
                throw ExecutionException.getInstance(101, "invokefileLimitError", "invokefileLimitError", new String[] {"" + (limitInBytes / one_mb)},-1);
            }
        }
    }


    public int read(byte b[], int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // The count uses n, the bytes actually filled from b[off], not the requested len.
        if ((readCnt += n) <= limitInBytes )
        {
            if(readCnt * (isString ? 2 : 1) >= twenty_mb && !twenty_reached)
            {
                twenty_reached = true;
                LOGGER.log(Level.SEVERE, "The size of the {0}} is greator than 20MB ::::size ={1}", new Object[]{isString ? "String" : "File", readCnt * (isString ? 2 : 1)});
            }
            else if(readCnt * (isString ? 2 : 1) >= ten_mb && !ten_reached)
            {
                ten_reached = true;
                LOGGER.log(Level.SEVERE, "The size of the {0}} is greator than 10MB ::::size ={1}",new Object[]{isString ? "String" : "File", readCnt * (isString ? 2 : 1)});
            }
            else if(readCnt * (isString ? 2 : 1) >= five_mb && !five_reached)
            {
                five_reached = true;
                LOGGER.log(Level.SEVERE, "The size of the {0}} is greator than 5MB ::::size ={1}",new Object[]{isString ? "String" : "File", readCnt * (isString ? 2 : 1)});
            }

            return n;
        }
        else
        {
            if(IS_DRESPECIFIC)
            {
                // the bytes are already in the buffer; hand them back instead of reading again
                return n;
            }
            if(isString)
            {
                throw ExecutionException.getInstance(101, "invokeResponselimitMsg", "invokeResponselimitMsg", new String[]{"" + (limitInBytes / one_mb)},-1);
            }
            else{
                throw ExecutionException.getInstance(101, "invokefileLimitError", "invokefileLimitError", new String[] {"" + (limitInBytes / one_mb)},-1);
            }
        }
    }

    public int available() throws IOException {
        return in.available();
    }

    public synchronized void mark(int readlimit){
        in.mark(readlimit);
    }

    /**
     * Skipped bytes are never added to readCnt, so they don't count toward the limit.
     */
    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    /**
     * Only the wrapped stream rewinds; readCnt keeps its value, so bytes read again after reset
     * are counted a second time.
     */
    public synchronized void reset() throws IOException {
        in.reset();
    }

    public boolean markSupported() {
        return in.markSupported();
    }

    public void close() throws IOException {
        in.close();
    }
}
