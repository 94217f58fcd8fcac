/*
 * Gives static access to one shared RBBase instance built over the "Resources" bundle. The
 * two-part lookups join the class key and the sub key with nothing between them, so "Foo" and
 * ".bar" look up "Foo.bar". The locale overloads pass their locale through to the base lookup.
 */
package com.ralnoro.web.services;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

public final class RB
    extends RBBase
{
	private static RB rb = new RB();

    public RB() {
		super("Resources");
    }

    static public String getStringResource(String classKey,String subKey) {
        return rb._getStringResource(classKey+subKey);
    }

    static public String getStringResource(String classKey,String subKey,Locale locale) {
        return rb._getStringResource(classKey+subKey,locale);
    }

    static public String getStringResource(String key) {
        return rb._getStringResource(key);
    }
    
    static public String getStringResource(String key,Locale locale) {
        return rb._getStringResource(key,locale);
    }

    static public ResourceBundle getResources() {
        return rb._getResources();
    }
}
