/*
 * Captures a throwable's stack trace into an in-memory string when constructed. A null throwable
 * is skipped, and an exception raised along the way is printed.
 */
package puzzles.engine.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler {
    public ExceptionHandler(final Throwable e, String mText) {
        try{
            if (e != null)
            {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
            }
        }catch(final Exception ex){
            ex.printStackTrace();
        }
    }
}
