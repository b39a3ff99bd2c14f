/*
 * Maps an operator symbol string such as "+" or "<=" onto its ExpressionOperator constant. The
 * switch on hashCode narrows the input to one candidate, and the equals check then confirms it, so
 * another string with the same hash falls through to the error. An unmatched string, a
 * non-primitive or a null input throws JsonParseException. The context is never used.
 */
package fi.selbenix.common.appconfig.n3k;


import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class ExpressionOperatorDeserializer implements JsonDeserializer<ExpressionOperator> {
    @Override // com.google.gson.JsonDeserializer
    public ExpressionOperator deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json != null) {
            if (json.isJsonPrimitive()) {
                // getAsString also accepts numbers and booleans; their text simply matches none of
                // the symbols below.
                String asString = json.getAsJsonPrimitive().getAsString();
                if (asString != null) {
                    // A one-character symbol hashes to its char code, so "+" is 43. A
                    // two-character symbol hashes to 31 times the first char plus the second, so
                    // "!=" is 31*33+61 = 1084.
                    switch (asString.hashCode()) {
                        case 42:
                            if (asString.equals("*")) {
                                return ExpressionOperator.MULTIPLICATION;
                            }
                            break;
                        case 43:
                            if (asString.equals("+")) {
                                return ExpressionOperator.ADDITION;
                            }
                            break;
                        case 45:
                            if (asString.equals("-")) {
                                return ExpressionOperator.SUBTRACTION;
                            }
                            break;
                        case 47:
                            if (asString.equals("/")) {
                                return ExpressionOperator.DIVISION;
                            }
                            break;
                        case 60:
                            if (asString.equals("<")) {
                                return ExpressionOperator.LT;
                            }
                            break;
                        case 62:
                            if (asString.equals(">")) {
                                return ExpressionOperator.GT;
                            }
                            break;
                        case 1084:
                            if (asString.equals("!=")) {
                                return ExpressionOperator.NOT_EQUALS;
                            }
                            break;
                        case 1216:
                            if (asString.equals("&&")) {
                                return ExpressionOperator.AND;
                            }
                            break;
                        case 1921:
                            if (asString.equals("<=")) {
                                return ExpressionOperator.LTE;
                            }
                            break;
                        case 1952:
                            if (asString.equals("==")) {
                                return ExpressionOperator.EQUALS;
                            }
                            break;
                        case 1983:
                            if (asString.equals(">=")) {
                                return ExpressionOperator.GTE;
                            }
                            break;
                        // '?' is 63, so "??" hashes to 31*63+63 = 2016.
                        case 2016:
                            if (asString.equals("??")) {
                                return ExpressionOperator.NIL_COALESCE;
                            }
                            break;
                        // To add a symbol, add a case at its String hashCode with an equals check.
                        // A symbol whose hash matches an existing case must share that case's
                        // block.
                        case 3968:
                            if (asString.equals("||")) {
                                return ExpressionOperator.OR;
                            }
                            break;
                    }
                }
                // Input is not trimmed, so " +" ends up here, and so does a lone "=", whose hash
                // 61 has no case.
                throw new JsonParseException("Unrecognized operator string '" + asString + "'");
            }
            // Arrays, objects and JsonNull are not primitives, so they end here.
            throw new JsonParseException("Operator must be a primitive");
        }
        throw new JsonParseException("Can't parse null");
    }
}
