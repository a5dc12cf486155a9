/*
 * Converts a literal's text into a runtime value of its type on every evaluation. A client
 * property chooses between escape-aware parsing and plain typed conversion with optional newline
 * replacement. Strings longer than the threshold are logged, and may also file a limit error while
 * still being returned. Execution and date-parse failures are filed on the resultant, and the
 * method then returns null.
 */
package com.zoho.deluge.execute.expression;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.EvalExpression;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.DataTypesUtil;

import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a constant expression and holds its text and type.
 */
public class ConstantExpression extends NoChildExpression {
	private static final Logger LOGGER = Logger.getLogger(ConstantExpression.class.getName());
	private int type;
	protected ConstantExpression(){
	}
    /**
     * Length in characters above which a string constant is logged.
     */
    public static final Integer STRING_LENGTH = 1000000;
	public ConstantExpression(int lineNumber, String text, int type) {
		super(lineNumber, text);
		this.type = type;
	}

	@Override
	public Object evaluate(ExecutionContext executionContext) {
		ExecutionReferencer reference = executionContext.getReference();
		try {
            Object ret;
			if (reference.getClientInterface().isParseEscapeCharactersPropertyEnabled()) {
				// Strips the quotes and processes newline sequences before converting the text to
				// the constant's type.
				String val = (String) ExpressionUtil.oldAndNewModelForNewLineReplacement(executionContext, ConstantsUtil.removeQuotes(getText()), 0, true, getLine());
                ret = DataTypesUtil.getObjectBasedValueDuplicateForNewStringParsing(val, type, reference);
			}
			else {
                // Converts the raw text first; newline replacement, when enabled, is applied to
                // the converted value afterwards.
                ret = DataTypesUtil.getObjectBasedValue(getText(), type, reference);
				if(reference.getClientInterface().isNewLinePropertyEnabled()){
					ret = ExpressionUtil.replaceNewLine(ret, executionContext, getLine(), 6);
				}
			}
            if (ret instanceof String) {
                String retVal = (String) ret;
                if (retVal.length() > STRING_LENGTH) {
                    // An error is filed only when a limit is set and exceeded. The value is
                    // returned either way.
                    if (executionContext.getErrorStringLength() != null && retVal.length() > executionContext.getErrorStringLength()){
                        ErrorConstants.fileError(101, "stringlimit", "stringlimitMsg", new String[]{String.valueOf(EvalExpression.errorStringLength)}, getLine());
					}
					// The custom log key is added before the log call and removed after it, so it
					// applies only to that one entry.
					ClientServiceFactory.getInstance().addCustomLogs("_c_stringlength", retVal.length());
                    LOGGER.log(Level.SEVERE, "-----String Lenght----{0}", retVal.length());
					ClientServiceFactory.getInstance().removeCustomLogs("_c_stringlength");
				}
            }
			return ret;
		} catch (ExecutionException ee) {
			// A line of -1 is replaced with this constant's line before the error is filed.
			if(ee.getLine() == -1){
				ee.setLine(this.getLine());
			}
			reference.getResultant().fileError(ee);
		} catch (ParseException pae) {
			// A date literal that cannot be parsed files unParsableDate and yields null.
			reference.getResultant().fileError(115, "unParsableDate", "unParsableDateDet",this.getLine());
		}
		return null;
	}
	
	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

}
