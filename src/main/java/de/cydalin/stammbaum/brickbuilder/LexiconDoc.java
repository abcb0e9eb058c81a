package de.cydalin.stammbaum.brickbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates a field or method so it appears in the auto-generated {@link LexiconEntry} index.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface LexiconDoc {

    /**
     * Translation key of the display name. Sanitized and prefixed with the scope, it also
     * forms the lookup key of the property.
     */
    String key();

    /**
     * Translation key of the help text. {@code ""} (default) means no help text.
     */
    String help() default "";

    /**
     * Translation keys of alternative names.
     */
    String[] synonyms() default {};

    /**
     * Allowed values, passed on to the lexicon entry.
     */
    String[] allowedValues() default {};

    /**
     * Excluded types, passed on to the lexicon entry.
     */
    Class[] excludedValues() default {};

    /**
     * If {@code true}, no lexicon entry is created; the property is still registered
     * for the template engine.
     */
    boolean skip() default false;
}
