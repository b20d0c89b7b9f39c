/*
 * Parses command-line arguments against a table of option rows and prints help text for them.
 * setParams must run first: it checks each row and maps its short and long names to the row index.
 * parse then walks the arguments twice, once to check the names and once to convert and store each
 * value under its row index. After that it checks mandatory rows and dependencies. Callers read
 * results through isSet and getParamValue. Bad input, or a request for help, ends the process
 * through printError or printHelp.
 */
package org.apache.grape.commons.params;

import java.util.Hashtable;

import org.apache.grape.commons.ValueException;

public class ParamsParser {
	/* constants and enumerations */
	public static final int SHORT = 0; /*short param  */
	public static final int LONG = 1;  /*long  param  */
	public static final int DESC = 2;  /*param's description */
	public static final int DEFAULT = 3; /* default value*/
	public static final int MANDATORY = 4; /* mandatory behavior*/
	public static final int COUNT = 5; /* value count */
	public static final int TYPE = 6; /* type */
	public static final int DEPENDENCY = 7; /* required param names */
	/**
	 * Each params row must have exactly this many slots, one for each column index SHORT (0)
	 * through DEPENDENCY (7); setParams rejects any other length.
	 */
	static final int PARAM_ITEMS_COUNT = 8;

	/**
	 * Help layout: lines wrap at TERM_WIDTH, names get a PAR_SKIP_1 indent and are padded to
	 * PAR_SKIP_2, so descriptions start at column 29 and wrapped lines are indented by 29 spaces.
	 */
	public static final int TERM_WIDTH = 80;
	public static final int PAR_SKIP_1 = 4;
	public static final int PAR_SKIP_2 = 25;

	public static final char SPLIT_CHAR = ' ';
	/**
	 * formatLine breaks lines only at this character.
	 */
	public static final char SPACE_CHAR = ' ';

	/**
	 * The TYPE slot of a row holds one of these and picks the parser in getValueObject; rows with
	 * COUNT 0 store a Boolean whatever their TYPE.
	 */
	public static enum ParamType {ptInteger, ptFloat, ptDouble, ptLong, ptBoolean, ptString};

	/**
	 * When false, parse given no arguments prints help and exits.
	 */
	private boolean zeroParamsEnabled = false;
	private String usage;
	private String description;
	private String example;

	/**
	 * Option table: one Object[PARAM_ITEMS_COUNT] row per option, read by the column constants.
	 */
	private Object params[][];

	/**
	 * Maps every short and long name to its row index, so both spellings of an option share one
	 * stored value.
	 */
	Hashtable<String, Integer> paramHastable = new Hashtable<String, Integer>();
	/**
	 * Row index to parsed value; a row with no entry was not given on the command line.
	 */
	Hashtable<Integer, Object> valueHastable = new Hashtable<Integer, Object>();

	public void setZeroParamsEnabled(boolean value){
		zeroParamsEnabled = value;
	}

	public boolean isZeroParamsEnabled() {
		return zeroParamsEnabled;
	}

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getExample() {
		return example;
	}

	public void setExample(String example) {
		this.example = example;
	}

	public Object[][] getParams() {
		return params;
	}

	/**
	 * The name map is rebuilt from scratch, but values parsed earlier stay in valueHastable.
	 */
	public void setParams(Object[][] params) throws ValueException {
		this.params = params;
		paramHastable.clear();
		for (int i=0; i<params.length; i++){
			if (params[i].length != PARAM_ITEMS_COUNT){
				throw new ValueException("Pram must be s six items String array");
			}

			// A row needs at least one name, or it could never be matched or listed.
			if (params[i][SHORT] == null && params[i][LONG] == null){
				throw new ValueException("At least one param name must not be null");
			}

			if (params[i][SHORT] != null){
				paramHastable.put((String)params[i][SHORT], i);
			}
			// If two rows share a name, the later row's index wins.
			if (params[i][LONG] != null){
				paramHastable.put((String)params[i][LONG], i);
			}
		}
	}

	/**
	 * Never returns: prints the message and exits with status -1.
	 */
	public void printError(String msg){
		System.out.println("ERROR: " + msg);
		System.out.println();
		System.exit(-1);
	}

	public void printHelp(){
		printHelp(null);
	}

	/**
	 * Always ends with System.exit(0), so no code after a call to it runs.
	 */
	public void printHelp(String msg){
		if (msg != null){
			System.out.println(msg);
			System.out.println();
		}
		if (getUsage() != null){
			System.out.println("Usage: " + getUsage());
			System.out.println();
		}
		if (getDescription() != null){
			System.out.println(getDescription());
			System.out.println();
		}

		// The options list is printed only when a usage string is set.
		if (getUsage() != null){
			System.out.println("Options:");
			for (int i=0; i<getParams().length; i++){
				String line;
				String names;

				line = multipleChar(PAR_SKIP_1, SPACE_CHAR);
				// Example: "-p" and "--port" become "-p, --port" padded to 25 characters; after
				// the 4-space indent the description starts at column 29.
				names = fillWithSpace(PAR_SKIP_2, new String[]{ (String)getParams()[i][SHORT], (String)getParams()[i][LONG]});
				line += names + getParams()[i][DESC];

				if (getParams()[i][DEFAULT] != null){
					line += " (default:'" + getParams()[i][DEFAULT] + "')";
				}
				line = formatLine(PAR_SKIP_1 + PAR_SKIP_2, line);
				System.out.println(line);
			}
			System.out.println();
		}

		if (getExample() !=  null){
			System.out.println("Example:");
			System.out.println(getExample());
			System.out.println();
		}

		System.exit(0);
	}

	/**
	 * True only for a known name whose row got a value from parse; a default does not count as
	 * set.
	 */
	public boolean isSet(String paramName){
		Integer index = paramHastable.get(paramName);
		return index != null && valueHastable.containsKey(index);
	}

	/**
	 * Returns the parsed value, or the row's DEFAULT when none was given; paramName must be a
	 * registered name.
	 */
	public Object getParamValue(String paramName) {
		int index = paramHastable.get(paramName);
		if (!valueHastable.containsKey(index)){
			// No value was set, return default
			return params[index][DEFAULT];
		}
		return valueHastable.get(index);
	}

	public void parse(String[] args){
		String param = null;

		if (args.length == 0 && !zeroParamsEnabled){
			printHelp();
		}

		// check for help param
		for (int i=0; i<args.length; i++){
			// First pass: checks every name before anything is stored, and moves i past each
			// option's COUNT value arguments so they are not looked up as names.
			Integer index = paramHastable.get(args[i]);
			if (index == null) {
				printHelp("Unknown paramater name '" + args[i] + "'");
			}

			int count = (Integer)params[index.intValue()][COUNT];
			// A row whose MANDATORY slot is null prints help and exits once that option appears.
			if (params[index.intValue()][MANDATORY] == null){
				printHelp();
			}

			if (count != 0) {
				// param is required
				if (count == 1){
					// seek to next argument
					i++;
				} else {
					// seek to next args
					for (int j=0; j<count; j++){
						i++;
					}
				}
			}
		}

		try {
			// Second pass, e.g. args {"-p","8080","-v"} with -p COUNT 1 of ptInteger and -v COUNT
			// 0: the row for -p gets Integer 8080 and args[1] is consumed, then the row for -v
			// gets Boolean true.
			for (int i=0; i<args.length; i++){
				if (!paramHastable.containsKey(args[i]) ){
					printHelp("Unknown param name '" + args[i] + "'");
				}
				param = args[i];
				Integer index = paramHastable.get(param);
				int count = (Integer)params[index.intValue()][COUNT];

				if (count == 0) {
					// bool value
					valueHastable.put(index, getValueObject(ParamType.ptBoolean, "true"));
				} else if (count == 1){
					// one value processing
					valueHastable.put(index, getValueObject((ParamType)params[index.intValue()][TYPE], args[++i]));
				} else {
					// multi value processing
					String[] value = new String[count];
					// Takes the next count arguments as this option's values, e.g. COUNT 2 on "-r
					// 1 5" gives {"1","5"}.
					for (int j=0; j<count; j++){
						value[j] = args[++i];
					}
					valueHastable.put(index, getValueObject((ParamType)params[index.intValue()][TYPE], value));
				}
			}
		} catch (ParamException pe){
			printError("Invalid argument for param '" + param + "' --> " + pe.getMessage());
		} catch (ArrayIndexOutOfBoundsException e){
			// Fewer arguments left than COUNT makes args[++i] go past the end, which is reported
			// as a missing argument.
			printError("Missing argument to '" + param + "'");
		}

		try {
			// Runs only after every value is stored, since both checks read valueHastable.
			checkMandatoryParam();
			checkParamDependency();
		} catch (ParamException pe){
			printError(pe.getMessage());
		}
	}

	/**
	 * Converts one argument by type; NumberFormatException and similar errors become
	 * ParamException with the same message, and a null or unhandled type gives "Unsupported data
	 * type".
	 */
	protected Object getValueObject(ParamType type,  String value) throws ParamException {
		try {
			if (type == ParamType.ptString){
				return new String(value);
			} else if (type == ParamType.ptLong){
				return Long.parseLong(value);
			} else if (type == ParamType.ptInteger){
				return Integer.parseInt(value);
			} else if (type == ParamType.ptFloat){
				return Float.parseFloat(value);
			} else if (type == ParamType.ptDouble){
				return Double.parseDouble(value);
			} else if (type == ParamType.ptBoolean){
				// parseBoolean does not throw: only "true" in any letter case yields true, and
				// anything else yields false.
				return Boolean.parseBoolean(value);
			}
		} catch (Exception ex) {
			throw new ParamException(ex.getMessage());
		}

		throw new ParamException("Unsupported data type");
	}

	/**
	 * Array form of the converter above, used for COUNT > 1; the first bad element fails the whole
	 * option.
	 */
	protected Object[] getValueObject(ParamType type, String[] value) throws ParamException {
		try {
			if (type == ParamType.ptString){
				String[] result = new String[value.length];
				for (int i=0; i<value.length; i++){
					result[i] = new String(value[i]);
				}
				return result;
			} else if (type == ParamType.ptLong){
				Long[] result = new Long[value.length];
				for (int i=0; i<value.length; i++){
					result[i] = Long.parseLong(value[i]);
				}
				return result;
			} else if (type == ParamType.ptInteger){
				Integer[] result = new Integer[value.length];
				for (int i=0; i<value.length; i++){
					result[i] = Integer.parseInt(value[i]);
				}
				return result;
			} else if (type == ParamType.ptFloat){
				Float[] result = new Float[value.length];
				for (int i=0; i<value.length; i++){
					result[i] = Float.parseFloat(value[i]);
				}
				return result;
			} else if (type == ParamType.ptDouble){
				Double[] result = new Double[value.length];
				for (int i=0; i<value.length; i++){
					result[i] = Double.parseDouble(value[i]);
				}
				return result;
			} else if (type == ParamType.ptBoolean){
				Boolean[] result = new Boolean[value.length];
				for (int i=0; i<value.length; i++){
					result[i] = Boolean.parseBoolean(value[i]);
				}
				return result;
			}
		} catch (Exception ex) {
			throw new ParamException(ex.getMessage());
		}
		throw new ParamException("Unsupported data type");
	}

	protected void checkMandatoryParam() throws ParamException {
		for (int i=0; i<params.length; i++){
			// Only rows whose MANDATORY slot is Boolean true are required.
			if (params[i][MANDATORY] != null && (Boolean)params[i][MANDATORY]){
				if (!valueHastable.containsKey(i)) {
					throw new ParamException("Mandatory param '" + getPrimaryParamName(params[i]) + "' is missing");
				}
			}
		}
	}

	/**
	 * DEPENDENCY holds alternatives: String[][] {{"-a","-b"},{"-c"}} is met if both -a and -b, or
	 * -c alone, were given. It is checked only for options that were given.
	 */
	protected void checkParamDependency() throws ParamException {

		for (int i=0; i<params.length; i++){
			String[][] depends  = (String[][])params[i][DEPENDENCY];
			if (depends == null){
				continue;
			}

			if (!valueHastable.containsKey(i)) {
				continue;
			}

			boolean exists = true;
			// Stops at the first alternative whose names are all set; if every alternative has a
			// missing name, exists ends false.
			for (int j=0; j<depends.length; j++){

				// assume exist
				exists = true;
				for (int k=0; k<depends[j].length; k++){
					if (!valueHastable.containsKey(paramHastable.get(depends[j][k]))){
						// at least one not exist
						exists = false;
						break;
					}
				}

				// check next alternative
				if (exists) {
					break;
				}
			}

			if (!exists){
				String str = "[";

				// Renders the alternatives in bracket form, e.g. [[-a,-b],[-c]].
				for (int j=0; j<depends.length; j++){
					str += "[";
					for (int k=0; k<depends[j].length; k++){
						if ((k) < depends[j].length-1){
							str += depends[j][k] + ",";
						} else {
							str += depends[j][k];
						}
					}
					str += "]";
					if (j < depends.length -1){
						str += ",";
					}
				}
				str += "]"; 
				throw new ParamException("Dependency for '" + getPrimaryParamName(params[i]) + "' param are missing: " + str);
			}
		}
	}

	/**
	 * Prefers the short name and falls back to the long one; setParams ensures at least one is
	 * non-null.
	 */
	protected String getPrimaryParamName(Object[] param){
		String result = (String)param[SHORT];
		if (result == null){
			result = (String)param[LONG];
		}
		return result;
	}

	protected String fillWithSpace(int count, String[] param){
		StringBuffer sb = new StringBuffer();
		if (param[SHORT] != null){
			sb.append(param[SHORT]);
			if (param[LONG] != null){
				sb.append(", ");
			}
		}
		if (param[LONG] != null){
			sb.append(param[LONG]);
		}

		// If the names are longer than count, the count passed to multipleChar is negative and no
		// padding is added.
		sb.append(multipleChar(count-sb.length(), SPACE_CHAR));
		return sb.toString();
	}
	
	/**
	 * Wraps the line at TERM_WIDTH columns. Each time a chunk passes TERM_WIDTH, it breaks at the
	 * last space seen and indents the rest by parskip spaces. It breaks only if that space lies
	 * beyond parskip within the chunk; otherwise the chunk is left long.
	 */
	private String formatLine(int parskip, String line){
		int lastWhiteSpace = -1;
		int loop = 0;
		String appender;

		for (int i=0; i<line.length(); i++){
	        if (line.charAt(i) == SPACE_CHAR){
	            lastWhiteSpace = i;
	        }
	        if ((i - loop * TERM_WIDTH) >= TERM_WIDTH){
	            if ((lastWhiteSpace - loop * TERM_WIDTH) > parskip){
	                appender = line.substring(lastWhiteSpace, line.length());
	                line = line.substring(0, lastWhiteSpace);
	                line += "\n" + multipleChar(parskip, SPACE_CHAR) + appender.trim();
	            }
	            loop++;
	        }
		}
		return line;
	}
	
	/**
	 * A count of zero or less returns an empty string.
	 */
	private String multipleChar(int count, char c){
		StringBuffer sb = new StringBuffer("");
		for (int i=0; i<count; i++){
			sb.append(c);
		}
		return sb.toString();
	}
}
