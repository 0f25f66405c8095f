package bratenia.utils.expression;

import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Turns expression text into the prefix code list used by Expression. Each operator is written as
 * its registry index, then its argument count, then the codes of its arguments. A number becomes
 * NUMBER_MARKER, with its value appended to the constant list, and a variable becomes
 * VARIABLE_MARKER, with its name appended to the variable list. For example, "a*2" gives codes
 * [index of *, 2, VARIABLE_MARKER, NUMBER_MARKER], constants [2] and variables ["a"].
 */
final class ExpressionParser {

    /**
     * Shares one String instance per variable name while any reference to it is alive. The value
     * is a WeakReference because a strong value pointing at its own key would keep the WeakHashMap
     * entry alive forever. The map is synchronized so that concurrent static calls to parse can
     * share it.
     */
    private static final Map<String, WeakReference<String>> cache = Collections.synchronizedMap(new WeakHashMap<String, WeakReference<String>>());

    private static final OperatorTable registry = OperatorTable.getInstance();

    static {
        // This runs once at class initialization, before any parse. It must, because codes hold
        // registry indices and reduceConstants looks operators up by index.
        registry.addOperators(Operators.listFunctions());
    }

    private ExpressionParser() {
        // No instances; everything is reached through the static parse.
        throw new UnsupportedOperationException();
    }

    /**
     * Parse the expression specified by andString.
     *
     * @param andString     the expression string
     * @param keepString    set to true if you want to retain the expression string
     * @param error         if you are interested in parsing errors, pass an array of parse errors, it will be modified to
     *                      contain the first parse error that we find, or null if there are no errors
     * @return              an instance representing the parsed expression
     */
    public static final Expression parse(String andString, boolean keepString, ParseError[] error) {
        // Each stage runs only while no error is set, so the first error wins and the later stages
        // are skipped. On any error the result is null. error[0] is written on success as well
        // (with null), so a reused array never keeps a stale error. Only slot 0 is touched, and a
        // null or empty array means no error is reported.
        ParseError theErr = null;
        // If the expression string was null, return null.
        if (andString == null) {
            // A null input is reported as an empty expression rather than thrown.
            theErr = ParseError.EMPTY_EXPRESSION;
        }
        String newString = null;
        // If the expression string was OK initially, the process of normalization can still throw up errors. The most
        // likely normalization error is an unterminated comment.
        if (theErr == null) {
            newString = normalize(andString);
            if (newString == null) {
                theErr = ParseError.UNTERMINATED_COMMENT;
            } else if ("".equals(newString)) {
                theErr = ParseError.EMPTY_EXPRESSION;
            }
        }
        // If the expression is good so far, parse.
        List<Integer> codeList = Lists.newLinkedList();
        List<Number> constantList = Lists.newLinkedList();
        List<String> variableList = Lists.newLinkedList();
        if (theErr == null) {
            theErr = parseTokens(newString, codeList, constantList, variableList);
        }
        // If we get in as far as post-processing, the expression must have been good, so we can post process it to collect
        // together constant sub-expressions.
        if (theErr == null) {
            while (reduceConstants(codeList, constantList) > 0);
        }
        // Now convert all the results (and any errors encountered) into the correct form for passing to the evaluator.
        int[] codes = null;
        if (theErr == null) {
            // A successful parse always writes at least one marker or operator.
            assert(!codeList.isEmpty()) : "should never get an empty list here";
            codes = new int[codeList.size()];
            for (int i = 0; i < codeList.size(); ++ i) {
                codes[i] = codeList.get(i);
            }
        }
        double[] constants = null;
        // Constants and variables stay null rather than empty arrays when none occur. For example,
        // "1+2" folds to a single constant, so variables is null.
        if (theErr == null && !constantList.isEmpty()) {
            constants = new double[constantList.size()];
            for (int i = 0; i < constantList.size(); ++ i) {
                constants[i] = constantList.get(i).doubleValue();
            }
        }
        String[] variables = null;
        if (theErr == null && !variableList.isEmpty()) {
            variables = new String[variableList.size()];
            for (int i = 0; i < variableList.size(); ++ i) {
                variables[i] = variableList.get(i);
            }
        }
        Expression theExp = null;
        if (theErr == null) {
            // This keeps the caller's original text, with its comments and case, not the
            // normalized form.
            String storedString = keepString ? andString : null;
            theExp = new Expression(codes, constants, variables, storedString);
        }
        if (error != null && error.length > 0) {
            error[0] = theErr;
        }
        return theExp;
    }

    /**
     * Parse the tokens in the expanded and trimmed expression input. This is done recursively, one sub-expression at
     * each level.
     * @param andString     the expression
     * @param codeList      the code list, to which to append newly encoded subexpression
     * @param constantList  the constant list, to which to append newly constant subexpressions
     * @param variableList  the variable list, to which to append newly identified variables
     * @return              details of any syntax error detected, or null in case of no errors
     */
    private static final ParseError parseTokens(String andString, List<Integer> codeList, List<Number> constantList, List<String> variableList) {
        // The operator is written before its arguments, and each argument in order, so the codes
        // read as prefix notation. On an error the lists may hold partial codes, but parse
        // discards them.
        ParseError theErr = null;
        // First off, strip off any matching brackets surrounding the entire expression, in order to simplify processing.
        andString = stripOuterBrackets(andString);
        // Now, search the expression for operators, and split into sub-expressions. By doing this in order of operator
        // precedence, we are asserting that those operators with the lowest precedence, and so collectively grouped last
        // in the expression, will be considered first and split out as the top-level sub-expression.
        List<String> subExpressionList =  new ArrayList<String>(8);
        // A one-element array used as an out-parameter.
        Operator[] theOperator = new Operator[1];
        theErr = splitTopLevelOperator(andString, theOperator, subExpressionList);
        // If we have found an operator, work down into each of its sub-expressions and process them. The order of the
        // sub-expressions in the call will (in the processing that works its way down to the constants) match the expected
        // order for stack-based evaluation.
        if (theErr == null) {
            if (theOperator[0] != null) {
                assert theOperator[0].isValidArgCount(subExpressionList.size());
                // First, write the operator and a count of its arguments. When evaluating stack based, this information
                // will be known before any of the arguments are added to the value stack.
                codeList.add(registry.indexOf(theOperator[0]));
                // The count follows the index so that variadic functions such as max can be
                // decoded.
                codeList.add(subExpressionList.size());
                // Now recursively process all of the sub-expressions.
                assert theErr == null;
                for (String subAndString : subExpressionList) {
                    theErr = parseTokens(subAndString, codeList, constantList, variableList);
                    if (theErr != null) {
                        break;
                    }
                }
            } else {
                // If we have not found an operator, we (should) have a single term - either a constant or a variable, both of
                // which are added to the lists. If we don't have a constant or a variable, we have undetected syntax errors.
                if (andString.length() == 0) {
                    // Reached for an empty operand, such as the right side of "a+", or "()" after
                    // bracket stripping.
                    theErr = ParseError.MISSING_TERM;
                } else {
                    double constant;
                    try {
                        // isNumber checks characters only, and Double.valueOf does the real
                        // validation. The check also keeps out forms valueOf would accept, such as
                        // a "1d" suffix, which then fail the identifier test. Strings that pass
                        // the check but not valueOf, such as a lone "e", fall through and may
                        // still be variables.
                        if (!isNumber(andString)) {
                            throw new NumberFormatException();
                        }
                        constant = Double.valueOf(andString);
                        codeList.add(Expression.NUMBER_MARKER);
                        constantList.add(constant);
                    } catch (NumberFormatException numE) {
                        // Identifiers are ASCII letters only, so "x1" or "a_b" gives SYNTAX_ERROR.
                        if (isIdentifier(andString)) {
                            codeList.add(Expression.VARIABLE_MARKER);
                            // We cache string objects to ensure this process is as efficient as possible.
                            String varName;
                            // The entry or its referent can vanish between containsKey and get, so
                            // both null cases create a fresh entry.
                            if (cache.containsKey(andString)) {
                                WeakReference<String> tempName = cache.get(andString);
                                varName = tempName == null ? null : tempName.get();
                                if (varName == null) {
                                    varName = new String(andString);
                                    cache.put(varName, new WeakReference(varName));
                                }
                            } else {
                                varName = new String(andString);
                                cache.put(varName, new WeakReference(varName));
                            }
                            variableList.add(varName);
                        } else {
                            theErr = ParseError.SYNTAX_ERROR;
                        }
                    }
                }
            }
        }
        return theErr;
    }

    /**
     * Given an expression string, check to see if the first character is an opening bracket and the last is a closing
     * bracket. If so, they are stripped off.
     * @param andString the expression
     * @return          the stripped expression
     */
    private static final String stripOuterBrackets(String andString) {
        // A pair is stripped only while the opening bracket closes exactly at the last character.
        // "((a+b))" becomes "a+b", but "(a)+(b)" is unchanged because its first bracket closes at
        // index 2. If a bracket is unbalanced, index stays -1 and stripping stops.
        int start = 0;
        int end = andString.length() - 1;
        while (end - start >= 1 && andString.charAt(start) == '(' && andString.charAt(end) == ')') {
            int index = -1;
            int depth = 0;
            for (int i = start; i <= end; ++ i) {
                char currChar = andString.charAt(i);
                if (currChar == '(') {
                    ++ depth;
                } else if (currChar == ')') {
                    -- depth;
                }
                if (depth == 0) {
                    index = i;
                    break;
                }
            }
            if (index == end) {
                // The brackets match, strip 'em off.
                ++ start;
                -- end;
            } else {
                // The brackets don't match, we've done as much stripping as we can.
                break;
            }
        }
        if (start != 0) {
            andString = andString.substring(start, end + 1);
        }
        return andString;
    }

    /**
     * Remove whitespace and comments, and lower-case the rest.
     * @param andString     the expression
     * @return              the normalized expression, or null if we broke!
     */
    private static final String normalize(String andString) {
        // A single quote toggles comment mode, and the quotes and everything between them are
        // dropped. Whitespace is removed everywhere, so "a b" becomes the single identifier "ab".
        // Lowercasing makes names and functions case-insensitive, so "LOG(X)" becomes "log(x)".
        // For example, "2 * x 'scale'" becomes "2*x".
        boolean inComment = false;
        // The output is never longer than the input.
        char[] newChars = new char[andString.length()];
        int j = 0;
        for (int i = 0; i < newChars.length; ++ i) {
            char tempChar = andString.charAt(i);
            boolean isComment = tempChar == '\'';
            if (isComment) {
                inComment = !inComment;
            }
            if (!Character.isWhitespace(tempChar) && !isComment && !inComment) {
                newChars[j ++] = Character.toLowerCase(tempChar);
            }
        }
        // An odd number of quotes ends here.
        if (inComment) {
            // We missed a matching quote somewhere, the expression is garbage.
            return null;
        } else {
            return new String(newChars, 0, j);
        }
    }

    /**
     * Determine whether or not the specified string is an identifier made up only of letters.
     * @param andString the string to test
     * @return          true if the string is a valid identifier
     */
    private static final boolean isIdentifier(String andString) {
        // An empty string passes this test, but parseTokens rejects empty terms before calling it.
        andString = andString.trim();
        char currChar;
        boolean isOK = true;
        for (int i = 0; i < andString.length() && isOK; ++ i) {
            currChar = andString.charAt(i);
            isOK = (currChar >= 'A' && currChar <= 'Z') || (currChar >= 'a' && currChar <= 'z');
        }
        return isOK;
    }

    /**
     * Determine whether or not the specified string is a valid number.
     * @param andString the string to test
     * @return          true if the string contains only characters that may appear in a number
     */
    private static final boolean isNumber(String andString) {
        // Accepts strings like "+-e"; Double.valueOf rejects those afterwards.
        andString = andString.trim();
        char currChar;
        boolean isOK = true;
        for (int i = 0; i < andString.length() && isOK; ++ i) {
            currChar = andString.charAt(i);
            isOK = (currChar >= '0' && currChar <= '9') ||
                    currChar == '+' || currChar == '-' || currChar == '.' || currChar == 'E' || currChar == 'e';
        }
        return isOK;
    }

    /**
     * The expression is scanned from right to left to identify the operator with the lowest precedence that is a candidate
     * for the top node of the parse tree. When this is found, the name of the operator plus the parse parse subtrees for
     * its arguments are returned in the array subExpressionList. Operator precedence is defined by the precedence value
     * of each operator; among operators of equal precedence, the rightmost one is chosen. Note that
     * certain symbolic operators automatically have an overloaded meaning, and depending on the context will either be
     * processed as unary (negation, signing), or included within constants (scientific notation exponentials, exponentiation).
     * @param andString         The expression string.
     * @param theOperator       Filled by this routine with a reference to the operator that should be applied at the top
     *                          of the tree, or null in case of error, or a constant. If an operator is returned, it has the
     *                          lowest precedence of any operator in the expression, and is the one which should be written
     *                          into the parse tree above that sub tree that should be recursively processed after this
     *                          function returns.
     * @param subExpressionList upon return, is filled with details of the sub expressions that need to be recursively
     *                          processed. Each sub-tree will produce one of the arguments to theOperator.
     * @return                  If a parse error is detected, a reference to the first parse error encountered. If no error
     *                          is detected, returns null.
     */
    private static final ParseError splitTopLevelOperator(String andString, Operator[] theOperator, List<String> subExpressionList) {
        // Scans right to left, counting only characters at bracket depth 0. A candidate replaces
        // the current one only if its precedence is strictly lower, so among equals the rightmost
        // wins and operators associate left. "a-b-c" splits into "a-b" and "c", and "2^3^2" splits
        // into "2^3" and "2". A lower precedence number binds more loosely.
        ParseError theErr = null;
        Operator topOperator = null;
        int index = -1;
        int depth = 0;
        for (int i = andString.length() - 1; i >= 0; -- i) {
            char currChar = andString.charAt(i);
            if (currChar == ')') {
                // Because the scan runs backwards, ')' is what opens a level.
                ++ depth;
            } else if (currChar == '(') {
                -- depth;
            }
            if (depth == 0) {
                // This character is not enclosed in brackets, so could be the operator with the lowest precedence.
                Operator foundOperator = findOperatorAt(andString, i);
                if (foundOperator != null && (topOperator == null || foundOperator.precedence() < topOperator.precedence())) {
                    // This operator has a lower precedence then any found so fat, stored it.
                    topOperator = foundOperator;
                    index = i;
                }
            } else if (depth < 0) {
                // We have left the remaining expression, bugger out.
                break;
            }
        }
        // Depth is nonzero either after the early break on an extra '(' or when an extra ')'
        // remains at the end.
        if (depth != 0) {
            // There are unmatched brackets, we have a syntax error, bail out.
            theErr = ParseError.UNMATCHED_BRACKETS;
        }
        // If we have found the top level operator, collect its arguments.
        if (theErr == null && topOperator != null) {
            subExpressionList.clear();
            assert(index >= 0);
            int skipLength = topOperator.symbol().length();
            switch (topOperator.type()) {
            // A unary operator wins only when nothing looser sits at depth 0. "-2^2" therefore
            // splits on '^' into "-2" and "2", giving (-2)^2.
            case UNARY:
                subExpressionList.add(andString.substring(index + skipLength, andString.length()));
                if (index != 0) {
                    // A top-level unary operator must start the expression.
                    theErr = ParseError.SYNTAX_ERROR;
                }
                break;
            case BINARY:
                // Either side may come out empty; that is reported later as MISSING_TERM.
                subExpressionList.add(andString.substring(0, index));
                subExpressionList.add(andString.substring(index + skipLength, andString.length()));
                break;
            case BRACKETED:
                // In this case, we are pulling the arguments from a function call, something of the form
                // functionName(arg1, arg2, arg3). These arguments are themselves implictly bracketed, which we keep in
                // mind when testing for matching brackets.
                theErr = parseArguments(andString, index + skipLength, subExpressionList);
                if (theErr == null && !topOperator.isValidArgCount(subExpressionList.size())) {
                    theErr = ParseError.WRONG_NUM_ARGS;
                }
                break;
            }
        }
        // Null here means either an error or a single term with no operator.
        theOperator[0] = (theErr == null) ? topOperator : null;
        return theErr;
    }

    /**
     * Try to extract a comma-separated argument list at the specified position in the expression, starting with an
     * open bracket and ending with a close bracket.
     * @param andString     the and string being parsed
     * @param startPos      the start position to search from
     * @param theArguments  argument list, updated to contain the argument strings, in order of occurrence on success
     * @return              a general description of the problem on failure, or null on success (including if the
     *                      opening bracket does not appear at the specified position)
     */
    private static final ParseError parseArguments(String andString, int startPos, List<String> theArguments) {
        // Splits on commas at depth 1. Empty pieces are dropped, so "pi()" yields no arguments and
        // "max(a,,b)" yields two. A bracket that closes before the end gives SYNTAX_ERROR, as in
        // "max(a,b)c". Without a '(' at startPos, nothing is added and null is returned.
        ParseError theErr = null;
        int depth = 0;
        int ctr = startPos;
        int len = andString.length();
        // OK, first clue, we should be starting on an opening bracket, if we are not, we have no list to extract.
        int startIndex = ctr + 1;
        if (andString.charAt(ctr) == '(') {
            depth = 1;
            for (int i = ctr + 1; i < len; ++ i) {
                char currChar = andString.charAt(i);
                if (currChar == '(') {
                    ++ depth;
                } else if (currChar == ')') {
                    -- depth;
                }
                if ((currChar == ',' && depth == 1) || depth == 0) {
                    // An argument has ended (either with a comma or a closing bracket).
                    String substring = andString.substring(startIndex, i).trim();
                    // Only add the argument if it contains some characters, this will also mean that empty argument lists are
                    // reduced to empty lists, with no resultant empty argument.
                    if (substring.length() != 0) {
                        theArguments.add(substring);
                    }
                    // This is where the next argument will start.
                    startIndex = i + 1;
                }
                // If we have hit "matching" closing bracket, but it ain't at the end of the expression, it's a syntax error,
                // we are matching brackets we shouldn't be.
                if (depth == 0 && i != len - 1) {
                    theErr = ParseError.SYNTAX_ERROR;
                }
            }
        }
        return theErr;
    }

    /**
     * Determines if there is an operator at the specified position in the expression.
     * @param andString     the expression
     * @param pos           the position to look for an operator
     * @return              the first matching operator that is valid at this position, or null if there is none
     */
    private static final Operator findOperatorAt(String andString, int pos) {
        // Several operators can match at one position, such as "-" as SUBTRACT or NEGATE, or "log"
        // and "logn". The first that passes its context rule, in the registry's match order, is
        // used.
        List<Operator> operatorList = Lists.newLinkedList();
        registry.matchOperators(andString, pos, operatorList);
        for (Operator nextOperator : operatorList) {
            if (isOperatorValidAt(andString, pos, nextOperator)) {
                return nextOperator;
            }
        }
        return null;
    }

    /**
     * Determine whether or not the specified operator is valid at the specified position in the expression. That is, if
     * there is a potential match between the start of the string at the index position, with the specified operator,
     * check for any overwhelming reasons why that operator is not, in fact, valid at that position.
     * @param andString     the expression
     * @param pos           the position to check for a match
     * @param theOperator   the operator to check for
     * @return              true if the specified operator is valid at the position
     */
    private static final boolean isOperatorValidAt(String andString, int pos, Operator theOperator) {
        // Operators without a rule here are accepted wherever their symbol matches.
        boolean isValid = true;
        if (theOperator == Operators.ADD || theOperator == Operators.SUBTRACT) {
            isValid = isValidSignAt(andString, pos);
        } else if (theOperator == Operators.NEGATE || theOperator == Operators.UNARY_PLUS) {
            isValid = isNotRepeatedSign(andString, pos);
        } else if (theOperator == Operators.SCIENTIFIC) {
            isValid = isValidExponentAt(andString, pos);
        } else if (theOperator == Operators.DIVIDE) {
            isValid = isNotCommentSlash(andString, pos);
        } else if (theOperator == Operators.EQUALS_SINGLE) {
            isValid = isSingleEquals(andString, pos);
        } else if (theOperator.type() == Operator.OperatorType.BRACKETED) {
            isValid = isFunctionCallAt(andString, pos, theOperator);
        }
        return isValid;
    }

    /**
     * If we find a "+" or "-" sign in the expression, we need to determine whether it is a binary addition or
     * subtraction, rather than the sign of an exponent (of the form 1e-5) or a unary sign.
     * @param andString     the expression
     * @param pos           the position to look for a valid sign (pos should be a sign)
     * @return              true if the specified sign is a binary operator (false if it's a sign within a number or a
     *                      unary sign)
     */
    private static final boolean isValidSignAt(String andString, int pos) {
        // A sign is binary only after a digit, a letter, '.' or ')', and not when the preceding
        // 'e' is an exponent. "x-1" is binary, while "2*-3" and "2e-3" are not.
        boolean isValid = true;
        assert(andString.charAt(pos) == '+' || andString.charAt(pos) == '-');
        if (pos == 0) {
            isValid = false;
        } else {
            char prevChar = andString.charAt(pos - 1);
            // For a variable named e, as in "e-1", the exponent test fails at position 0, so the
            // sign stays binary.
            if (prevChar == 'e') {
                if (isValidExponentAt(andString, pos - 1)) {
                    isValid = false;
                }
            } else if (prevChar != '.' && prevChar != ')' && !Character.isDigit(prevChar) && !Character.isLetter(prevChar)) {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * This is called when we see a '+' or a '-' at the specified position in the expression, and determines if there is
     * another '+' or '-' immediately preceding this one. If there is, we assume one of them is a binary operator (plus/minus),
     * and that this one is (unnecessary) signing.
     * @param andString     the expression
     * @param pos           the position to test for a repeated sign
     * @return              true if the sign at the specified position is NOT a repeated sign, false if it is
     */
    private static final boolean isNotRepeatedSign(String andString, int pos) {
        // In "a--b" the second '-' is neither binary nor unary at its own position. The first '-'
        // therefore splits the text into "a" and "-b", and the second then parses as unary, giving
        // a-(-b).
        boolean isValid = true;
        assert(andString.charAt(pos) == '+' || andString.charAt(pos) == '-');
        if (pos > 0) {
            char prevChar = andString.charAt(pos - 1);
            if (prevChar == '+' || prevChar == '-') {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * If we find a 'e' in the expression, we need to determine whether or not it represents the exponent of a scientific
     * notation number of the form 4e5, or whether it is a variable.
     * @param andString     the expression
     * @param pos           the position to look for a valid exponent (pos should be an 'e')
     * @return              true if the specified 'e' is valid, false if it's a variable
     */
    private static final boolean isValidExponentAt(String andString, int pos) {
        // An exponent needs a digit or '.' before it, and a digit, '.' or sign after it. "2e3"
        // becomes SCIENTIFIC(2,3), which folds to 2000. "be3", a lone "e" and "2ex" do not match.
        boolean isValid = true;
        assert(andString.charAt(pos) == 'e');
        if (pos <= 0 || pos >= andString.length() - 1) {
            isValid = false;
        } else {
            char prevChar = andString.charAt(pos - 1);
            char nextChar = andString.charAt(pos + 1);
            if (!Character.isDigit(prevChar) && prevChar != '.') {
                isValid = false;
            } else if (!Character.isDigit(nextChar) && nextChar != '.' && nextChar != '+' && nextChar != '-') {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Given a function, such as 'log', determine if it is a function call rather than a variable called 'log'. If "log("
     * is found at the start of the expression, it's a function call.
     * @param andString     the expression
     * @param pos           the position to look for a function call
     * @param theOperator   the function
     * @return              true if the 'function' is a function call, false otherwise
     */
    private static final boolean isFunctionCallAt(String andString, int pos, Operator theOperator) {
        // A function is recognized only at position 0 with '(' directly after its name. "pi" alone
        // or "log+1" are variables. "logn(x)" does not match "log" because the next character is
        // 'n'. Functions inside larger expressions are reached only after the outer operators have
        // split them out; "2*log(x)" splits on '*' first.
        boolean isValid = true;
        if (pos != 0) {
            isValid = false;
        } else {
            int newPos = pos + theOperator.symbol().length();
            if (newPos >= andString.length()) {
                isValid = false;
            } else if (andString.charAt(newPos) != '(') {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * If we find a '/' in the expression, we need to determine whether or not it represents a DIVIDE operator. If two
     * slashes appear together (//), then this one is the second half of an integer division, so cannot be a DIVIDE, so
     * return false.
     * @param andString the expression
     * @param pos       the position to check for a valid DIVIDE
     * @return          true if the DIVIDE is OK, false if the symbol is part of a "//"
     */
    private static final boolean isNotCommentSlash(String andString, int pos) {
        // The second slash of a "//" pair is never taken as DIVIDE.
        boolean isValid = true;
        assert (andString.charAt(pos) == '/');
        if (pos > 0 && andString.charAt(pos - 1) == '/') {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Given an '=' (equals) character at the expected position, make sure that it is not actually the second character
     * in a two-character operator, such as "==", ">=", "<=" or "!=".
     * @param andString     the expression
     * @param pos           the position to check for SINGLE EQUALS
     * @return              true if the SINGLE EQUALS is OK, false if the symbol represents a two-character comparison
     */
    private static final boolean isSingleEquals(String andString, int pos) {
        // In "a>=b" the '=' at index 2 is rejected, so ">=" is matched at index 1.
        boolean isValid = true;
        assert (andString.charAt(pos) == '=');
        if (pos > 0) {
            char prevChar = andString.charAt(pos - 1);
            if (prevChar == '=' || prevChar == '<' || prevChar == '>' || prevChar == '!') {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Once the expression has been parsed, it must be reduced to eliminate constant sub expressions. The reduction looks
     * for operators whose arguments are all constants, and collapse them to a single, equivalent constant term. The
     * collapsed terms remain in the constants list, with the expression, operator and argument list being removed from
     * the codes list. This is done left-to-right and bottom-up to are most likely to end up with completely collapsed
     * expressions.
     * @param codeList      expression
     * @param constantList  constants list
     * @return              number of sub-expressions reduced
     */
    private static final int reduceConstants(List<Integer> codeList, List<Number> constantList) {
        // Invariant: the n-th NUMBER_MARKER pairs with constantList[n], and currConstInd counts
        // the markers to the left of currIndex. Operator indices must never equal either marker
        // value. An operator folds only when every argument is a NUMBER_MARKER, so one pass folds
        // only the innermost levels, and parse repeats passes until one returns 0. Each fold
        // shortens codeList, so the repetition ends. For "1+2*3", the codes are [+,2,N,*,2,N,N]
        // with constants [1,2,3]. Pass 1 skips '+' and folds '*' to give [+,2,N,N] with [1,6].
        // Pass 2 gives [N] with [7], and pass 3 returns 0.
        int currIndex;
        int currConstInd;
        int operInd;
        int argCount;
        Operator theOperator;
        boolean okToCollapse;
        double result;
        int reductions = 0;
        currIndex = 0;
        currConstInd = 0;
        while (currIndex < codeList.size() && currIndex >= 0) {
            operInd = codeList.get(currIndex);
            if (Expression.VARIABLE_MARKER.equals(operInd)) {
                ++ currIndex;
                continue;
            } else if (Expression.NUMBER_MARKER.equals(operInd)) {
                ++ currIndex;
                ++ currConstInd;
                continue;
            }
            ++ currIndex;
            argCount = codeList.get(currIndex);
            assert(currIndex + argCount < codeList.size());
            theOperator = registry.get(operInd);
            // Zero-argument functions such as pi() are never folded.
            okToCollapse = argCount > 0;
            double[] arguments = new double[argCount];
            for (int i = 0; i < argCount && okToCollapse; ++ i) {
                okToCollapse &= Expression.NUMBER_MARKER.equals(codeList.get(currIndex + 1 + i));
                if (okToCollapse) {
                    arguments[i] = constantList.get(currConstInd + i).doubleValue();
                }
            }
            if (okToCollapse) {
                try {
                    result = theOperator.apply(arguments);
                    // NaN, infinite or throwing results, such as "5//0", stay unfolded and are
                    // left for evaluation.
                    okToCollapse &= !Double.isNaN(result) && !Double.isInfinite(result);
                } catch (Throwable e) {
                    okToCollapse = false;
                    result = -1.0;
                }
            } else {
                result = -1;
            }
            if (okToCollapse) {
                // Remove the operator, the argument count and all but one argument marker; the remaining marker
                // stands for the collapsed constant.
                -- currIndex;
                codeList.remove(currIndex);
                for (int i = 0; i < argCount; ++ i) {
                    codeList.remove(currIndex);
                    constantList.remove(currConstInd);
                }
                // The single result takes the place of the removed constants. The following
                // continue revisits the surviving marker, so currConstInd stays aligned.
                constantList.add(currConstInd, result);
                ++ reductions;
                continue;
            }
            // Skips the count and scans into the arguments, so nested sub-expressions can still
            // fold.
            ++ currIndex;
        }
        return reductions;
    }

}
