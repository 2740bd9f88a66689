package com.renrofen.tan.context;

import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.info.Info;

/**
 * Interface defining fields within a context
 *
 * @param <E>
 *            the type of contained object
 */
public interface IContextField<E>
{
    /**
     * Interface defining a type safe
     * {@link IContextField context field} creator
     *
     * @param <E>
     *            the type of the field item
     */
    public interface FieldInfo<E> extends Info
    {
        /**
         * Returns the name of the field to be created
         *
         * @return the name of the field's item
         */
        String getName();


        /**
         * Returns the {@link Validator validator} of the field to be created
         *
         * @return the validator related to that field
         */
        Validator<? super E> getValidator();


        /**
         * Returns the setting for the field to be created
         *
         * @return the setting on keeping the field value after closing
         *         <code>true</code> means: keep field value
         *         <code>false</code> means: don't keep field value
         *         <code>null</code> means: don't care
         */
        Boolean getKeepAfterClose();


        /**
         * Returns the setting for the field to be created
         *
         * @return the setting on mandatory of the field value
         *         <code>true</code> means: mandatory field value
         *         <code>false</code> means: non-mandatory field value
         *         <code>null</code> means: don't care
         */
        Boolean getMustBeSet();


        /**
         * Changes the name of the {@link IContextField field} info
         * to be created
         *
         * @param name
         *            the new name for the field info's item
         *
         * @return this updated field info
         */
        FieldInfo<E> setName(String name);


        /**
         * Changes the {@link Validator validator} of the field
         * info to be created
         *
         * @param theValueValidator
         *            the new validator for the field info
         *
         * @return this updated field info
         */
        FieldInfo<E> setValidator(Validator<? super E> theValueValidator);


        /**
         * Changes the keep-after-close setting for the {@link IContextField field}
         * info to be created
         *
         * @param keep
         *            <code>true</code> means: keep field value
         *            <code>false</code> means: don't keep field value
         *            <code>null</code> means: don't care
         *
         * @return this updated field info
         */
        FieldInfo<E> setKeepAfterClose(Boolean keep);


        /**
         * Changes the mandatory setting for the {@link IContextField field} to be created
         *
         * @param mandatory
         *            <code>true</code> means: mandatory field value
         *            <code>false</code> means: non-mandatory field value
         *            <code>null</code> means: don't care
         *
         * @return this updated field info
         */
        FieldInfo<E> setMustBeSet(Boolean mandatory);

    }


    /**
     * Interface for validating a {@link IContextField field}'s value
     *
     * @param <E> the field's value type
     */
    public interface Validator<E>
    {
        /**
         * Checks the given field value
         *
         * @param context
         *            the <code>Context</code> related to the given field
         * @param value
         *            the field value to validate
         * @throws ConventionViolationException
         *            in case of an invalid value
         */
        void validate(IContext context, E value) throws ConventionViolationException;
    }


    /**
     * Sets the field's value
     *
     * @param value
     *            the value to set for the field
     */
    void set(E value);

    /**
     * Returns the field's current value
     *
     * @return the current value of the field's item
     */
    E get();

    /**
     * Atomically sets the field's value to the given value and returns
     * the old value.
     *
     * @param newValue
     *            the new value to set for the field
     * @return the previous value
     */
    E getAndSet(final E newValue);

    /**
     * Checks whether the specified field must be kept after closing the context.
     *
     * @return <code>true</code> means: keep field value
     * <code>false</code> means: don't keep field value
     */
    boolean keepAfterClose();


    /**
     * Checks whether the specified field must be set.
     *
     * @return <code>true</code> means: mandatory field value
     * <code>false</code> means: non-mandatory field value
     */
    boolean mustBeSet();


    /**
     * Returns the <code>name</code> of this field
     *
     * @return the item name of this field
     */
    String name();


    /**
     * Checks whether the field is set.
     *
     * @return true if the value is set, else false.
     * @see #get
     */
    boolean isSet();


    /**
     * Returns the {@link Validator validator} stored
     * during the creation of the appropriate {@link FieldInfo field info}
     *
     * @return the validator related to this field
     */
    Validator<? super E> validator();

   }
