/*
 * Evaluates a SpEL expression against a root object, with a JsonObjectPropertyAccessor registered
 * alongside the standard accessors.
 */
package com.dorrolin.icop.bpm.util;

import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class ExpressionHelper {

    /**
     * A fresh context and parser are built on every call, so nothing is cached. Parse and
     * evaluation errors propagate to the caller.
     */
    public static Object getValue(String expr,Object rootObject){
        StandardEvaluationContext context = new StandardEvaluationContext();
        context.setRootObject(rootObject);
        context.addPropertyAccessor(new JsonObjectPropertyAccessor());
        ExpressionParser parser = new SpelExpressionParser();
        Expression exp = parser.parseExpression(expr);
        return exp.getValue(context);
    }
}
