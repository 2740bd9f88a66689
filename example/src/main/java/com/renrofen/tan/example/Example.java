/*
 * Builds a parent context whose monitor prints each open and close step, opens it, adds two
 * children to its managed list, removes one and closes the parent, so that the printed trace shows
 * when the framework opens and closes each child. Each Node sets its mandatory,
 * identifier-validated name in its constructor, before any open. The indexed Announce operation
 * prints the child count when the parent's operations run at open and at close.
 */
package com.renrofen.tan.example;

import com.renrofen.tan.context.CloseContextException;
import com.renrofen.tan.context.ContextException;
import com.renrofen.tan.context.IContext;
import com.renrofen.tan.context.IContextField;
import com.renrofen.tan.context.OpenContextException;
import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.context.impl.Validators;

import java.util.List;

/**
 * One short example of the context framework: a parent context with a mandatory, validated name
 * field, one indexed operation and a managed list that opens the children added to it and closes
 * the ones removed from it.
 */
public class Example {

    /**
     * Prints the open and close steps of one context as they happen.
     */
    static class Printer implements IContext.IMonitor {
        private final String name;

        Printer(String name) {
            this.name = name;
        }

        /**
         * The two global callbacks print nothing, so the trace shows only the per-context steps.
         */
        @Override public void preGlobalOpen() {
        }
        @Override public void preOpen() {
            System.out.printf("%s: opening%n", name);
        }
        @Override public void postOpen(OpenContextException exception) {
            System.out.printf("%s: opened%n", name);
        }
        @Override public void preClose() {
            System.out.printf("%s: closing%n", name);
        }
        @Override public void postClose(CloseContextException exception) {
            System.out.printf("%s: closed%n", name);
        }
        @Override public void postGlobalClose(ContextException exception) {
        }
    }

    static class Node extends Context {
        /**
         * The field is mandatory, so open fails while it is unset, and it is not kept after close;
         * the validator refuses any value that is not an identifier.
         */
        final IContextField<String> name = newField(Context.<String>fieldInfo("name", true, false, Validators.nameIdentifier()));
        final List<Node> children = newList();

        @Index(1)
        static class Announce extends Operation<Node> {
            @Override protected void init(Node node) {
                System.out.printf("%s: operation init, %d children%n", node.name.get(), node.children.size());
            }
            @Override protected void exit(Node node) {
                System.out.printf("%s: operation exit, %d children%n", node.name.get(), node.children.size());
            }
        }

        Node(String name) {
            super(new Printer(name), null);
            // Fields can be set only before open, so the name goes in here, while the context is
            // still PRE_OPEN.
            this.name.set(name);
            System.out.printf("%s: name set%n", name);
        }
    }

    public static void main(String[] args) {
        Node parent = new Node("parent");
        // No extra monitor is passed; only the Printer given to the constructor reports.
        parent.open(null);
        Node first = new Node("first"), second = new Node("second");
        // Adding a context to a managed list opens it, so "first" prints its opening and opened
        // lines here.
        parent.children.add(first);
        parent.children.add(second);
        // Removing from the managed list closes the child, so "first" prints its closing steps and
        // one child is left.
        parent.children.remove(first);
        System.out.printf("parent: %d child left%n", parent.children.size());
        parent.close();
    }
}
