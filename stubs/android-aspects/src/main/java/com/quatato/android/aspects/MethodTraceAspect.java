package com.quatato.android.aspects;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Stand-in for the maker's aspects: prints the signature of each method of the woven classes
 * before it runs.
 */
@Aspect
public class MethodTraceAspect {
    @Before("execution(* *(..))")
    public void trace(JoinPoint.StaticPart joinPoint) {
        System.out.println("Quatato: " + joinPoint.getSignature());
    }
}
