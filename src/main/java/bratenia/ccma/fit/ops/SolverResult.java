/*
 * Carries a solver's output values with an error code and an integer flag, and ErrorCode maps
 * numeric codes to labelled outcomes.
 */
package bratenia.ccma.fit.ops;

import bratenia.ccma.dualist.Labeled;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

public class SolverResult {
	/**
	 * Each constant keeps a numeric code string, returned as its label, and a message that must be
	 * non-blank.
	 */
	public static enum ErrorCode implements Labeled {
		NO_ERROR("0", "no error"),
		INFEASIBILE_PROBLEM("1", "Infeasible problem"),
		LINEAR_SYSTEM_UNDETERMINED("2", "undertermined linear system"),
		NOT_POSITIVE_SEMI_DEFINITE("3", "not positive semi-definite"),
		NO_COMPOUND_IN_SPECIFIED_REGION("4", "no compound in specified region(s)"),
		
		CANCEL_BY_USER("5", "cancel by user"),

		ERROR("9", "generic error"); // Used when no other code matches
		
		private final String code, message;

		private ErrorCode(String code, String message) {
			Preconditions.checkNotNull(code);
			Preconditions.checkArgument( ! StringUtils2.isBlank(message));

			this.code = code;
			this.message = message;

			// Messages may not contain an apostrophe; this is checked only when assertions are
			// enabled.
			assert( ! this.message.contains("'"));
		}

		@Override
		public String getLabel() {
			return code;
		}
		
	}
	
	double[] values;
	ErrorCode errorCode;

	int flag;
	
	public SolverResult(double[] values, ErrorCode errorCode){
		this.values = values;
		this.errorCode = errorCode;
		this. flag = 0;
	}
	
	/**
	 * Both values and errorCode start null here, so callers must check them before use.
	 */
	public SolverResult(){
		this.values = null;
		this.errorCode = null;
		this.flag = 0;
	}

	public double[] getValues() {
		return values;
	}
	
	public void setValues(double[] values){
		this.values = values;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
	
	public void setErrorCode(ErrorCode code){
		this.errorCode = code;
	}
	
	public void setFlag(int flag){
		this.flag = flag;
	}

	// Looks up the error code whose label is the given number; ERROR if none matches.
	public static ErrorCode fromCode(int code) {
		final ErrorCode defaultValue = ErrorCode.ERROR;
		ErrorCode[] flags = ErrorCode.values();
		for (ErrorCode value : flags) {
			// Example: fromCode(4) gives NO_COMPOUND_IN_SPECIFIED_REGION, while 7 matches no label
			// and falls back to ERROR.
			if (Integer.parseInt(value.getLabel()) == code) {
				return value;
			}
		}
		return defaultValue;
	}
	
	
}
