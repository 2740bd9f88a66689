/*
 * Resolves one named setting on first use: get reads the raw string from GlobalSettings by key,
 * falls back to the default when the string is absent, or converts and validates it through the
 * subclass hooks. The outcome, value or error, is cached under the object's monitor, so later
 * calls return the same value or throw the same error without reading the setting again. has
 * reports success without throwing, and toString shows the cached state.
 */
package com.renrofen.tan.config;

import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.renrofen.tan.logger.FormattingLogger;
import com.renrofen.tan.logger.FormattingLoggerImpl;

import java.util.Formatter;
import java.util.Objects;

import java8.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GlobalSetting<T> extends FormattingLoggerImpl implements FormattingLogger {
    private Optional<T> def;
    private ExceptionDescription err;
    private boolean has;
    private String key;

    private Logger log;
    private String str;

    /**
     * Subclasses turn the raw string into a value; get wraps any exception thrown here into a
     * ConventionViolationException.
     */
    protected abstract T convertStrToVal(String str) throws ConventionViolationException;

    private T val;

    public GlobalSetting(String keyOfSetting, Optional<T> defValue) {
        key = Objects.requireNonNull(keyOfSetting, "keyOfSetting cannot be null");
        str = null;
        val = null;
        def = Objects.requireNonNull(defValue, "defaultValue cannot be null");
        has = false;
        err = null;

        log = LoggerFactory.getLogger(keyOfSetting);
    }

    public Optional<T> def() {
        return def;
    }

    public final synchronized T get() {
        if (!has) {
            str = GlobalSettings.getInstance().get(key);

            // A missing string with no default is recorded as an error; with a default, the
            // default is used without validation.
            if (str == null && !def.isPresent()) {
                err = Explain.msg("setting for key '%s' is missing!", key);
            } else if (str == null && def.isPresent()) {
                val = def.get();
            } else {
                try {
                    val = convertStrToVal(str);
                } catch (Exception e) {
                    // This message formats this object, and its toString still shows val=???
                    // because has is not yet set.
                    err = Explain.cause(e).msg("'%s' failed to convert-string, str=%s", this, str);
                    has = true;
                    throw new ConventionViolationException(err);
                }

                try {
                    // A validation failure is recorded rather than thrown here, so the code below
                    // throws it after marking the result as cached.
                    validateVal(val);
                } catch (Exception e) {
                    err = Explain.cause(e).msg("'%s' failed to validate-value, val=%s", this, val);
                }
            }
        }

        has = true;
        if (err != null) {
            throw new ConventionViolationException(err);
        }
        return val;
    }

    public final synchronized boolean has() {
        if (has) {
            // Once the setting is resolved, the cached error decides the answer; otherwise get
            // resolves it and caches the outcome.
            return err == null;
        } else {
            try {
                get();
                return true;
            } catch (ConventionViolationException e) {
                return false;
            }
        }
    }

    public String key() {
        return key;
    }

    // --- FormattingLogger ---
    @Override
    public Logger logger() {
        return log;
    }

    @Override
    public final synchronized String toString() {
        try (Formatter fmt = new Formatter()) {
            fmt.format("GlobalSetting(key=%s, ", key);
            if (def.isPresent()) {
                fmt.format("def='%s', ", def.get());
            }

            if (!has) {
                fmt.format("val=???");
            } else {
                if (err != null) {
                    fmt.format("err=%s", err.getMessage());
                } else {
                    fmt.format("val=%s", val);
                }
            }
            fmt.format(")");

            return fmt.toString();
        }
    }

    /**
     * By default every value is accepted; subclasses throw ConventionViolationException to reject
     * one.
     */
    protected void validateVal(T val) throws ConventionViolationException {
    }
}
