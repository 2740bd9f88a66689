/*
 * Tests Infos.newInfo, which implements an Info interface from its getter and setter pairs.
 * Setters chain on one object, default methods run against it, and toString lists the attributes.
 * Sealing checks that every attribute not marked Optional or Irrelevant is set and then freezes
 * the object, so setters fail afterwards. equals and hashCode work only after sealing and skip
 * Irrelevant attributes. A sub-interface carries its parent's attributes too.
 */
package com.renrofen.tan.info;

import static org.junit.Assert.*;

import com.renrofen.tan.error.AlreadyOpenedException;
import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.error.NotYetOpenedException;

import org.junit.Test;

public class InfosTest {

    /**
     * Name and Age are mandatory, Nick may stay unset because of Optional, and Tag is left out of
     * equality because of Irrelevant.
     */
    public interface Person extends Info {
        String getName();
        Person setName(String name);

        Integer getAge();
        Person setAge(Integer age);

        @Optional
        String getNick();
        Person setNick(String nick);

        @Irrelevant
        Object getTag();
        Person setTag(Object tag);

        default String greeting() {
            return "Hi " + getName();
        }
    }

    public interface Employee extends Person {
        String getCompany();
        Employee setCompany(String company);
    }

    /**
     * Builds and seals a fixed record that varies only in its irrelevant tag, so results for
     * different tags compare equal.
     */
    private static Person bob(Object tag) {
        Person p = Infos.newInfo(Person.class).setName("Bob").setAge(3).setTag(tag);
        p.seal();
        return p;
    }

    @Test
    public void dataObjectIsFilledByChainedSettersAndSealed() {
        Person p = Infos.newInfo(Person.class);
        assertSame(p, p.setName("Bob").setAge(3));
        assertEquals("Bob", p.getName());
        assertEquals(Integer.valueOf(3), p.getAge());
        assertNull(p.getNick());
        assertEquals("Hi Bob", p.greeting());
        assertTrue(p.toString(), p.toString().startsWith("Person {"));
        assertTrue(p.toString(), p.toString().contains("Name=Bob, "));

        p.seal();
        try {
            p.setAge(4);
            fail("setter after seal");
        } catch (AlreadyOpenedException expected) {
        }
        // The refused setter left the stored age unchanged.
        assertEquals(Integer.valueOf(3), p.getAge());
    }

    @Test
    public void sealRefusesMissingMandatoryAttributesAndNullsAreChecked() {
        Person p = Infos.newInfo(Person.class).setName("Bob");
        try {
            // A null for a mandatory attribute is refused by the setter itself, while null is
            // accepted for the Optional and Irrelevant attributes.
            p.setAge(null);
            fail("null for a mandatory attribute");
        } catch (ConventionViolationException expected) {
        }
        p.setNick(null).setTag(null);
        try {
            p.seal();
            fail("sealed without age");
        } catch (ConventionViolationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Age"));
        }
        // hashCode throws NotYetOpenedException while the object is unsealed.
        try {
            p.hashCode();
            fail("hashCode before seal");
        } catch (NotYetOpenedException expected) {
        }
    }

    @Test
    public void equalsAndHashCodeIgnoreIrrelevantAttributesAfterSeal() {
        Person p = bob("one");
        assertEquals(p, p);
        assertEquals(p, bob("two"));
        assertEquals(p.hashCode(), bob("two").hashCode());

        Person older = Infos.newInfo(Person.class).setName("Bob").setAge(4);
        older.seal();
        assertNotEquals(p, older);
        assertNotEquals(p, "Bob");

        Person nick = Infos.newInfo(Person.class).setName("Bob").setAge(3).setNick("B");
        nick.seal();
        // An Optional attribute still counts for equality once set, so a nickname makes the two
        // differ.
        assertNotEquals(p, nick);
    }

    @Test
    public void anInterfaceExtendingAnotherHoldsBothAttributeSets() {
        Employee e = Infos.newInfo(Employee.class).setCompany("Acme");
        e.setName("Ann").setAge(30);
        assertEquals("Ann", e.getName());
        assertEquals("Acme", e.getCompany());
        assertEquals("Hi Ann", e.greeting());
        e.seal();

        Employee same = Infos.newInfo(Employee.class).setCompany("Acme");
        same.setName("Ann").setAge(30);
        same.seal();
        assertEquals(e, same);
        assertNotEquals(e, bob(null));
    }
}
