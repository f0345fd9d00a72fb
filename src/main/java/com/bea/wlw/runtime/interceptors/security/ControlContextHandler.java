/*
 * Holds named context elements in a map for the security service to read during authorization: the
 * control method arguments under a parameter key and, with the three-argument constructor, the
 * HTTP request and response. Each element is stored under the same name it carries, and the lookup
 * methods only read the map.
 */
package com.bea.wlw.runtime.interceptors.security;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.security.service.ContextElement;
import weblogic.security.service.ContextHandler;

/**
 * ControlContextHandler is a weblogic.security.service.ContextHandler that exposes the
 * control method arguments and, optionally, the HTTP request and response.
 */
public class ControlContextHandler
    implements ContextHandler
{
    public ControlContextHandler(Object [] args)
    {
        // A null argument array adds no parameter element, so a handler built with null args and a
        // request and response reports a size of 2.
        if (args != null) {
            _context.put("com.bea.contextelement.control.Parameter",
                         new ContextElement("com.bea.contextelement.control.Parameter", args));
        }
    }

    /**
     * Create a new ControlContextHandler using specified method arguments and HTTP request and response.
     */
    public ControlContextHandler(Object [] args, HttpServletRequest request, HttpServletResponse response)
    {
        this(args);

        // Request and response are stored without a null check, so both always count toward size
        // and appear in getNames.
        _context.put("com.bea.contextelement.servlet.HttpServletRequest",
                     new ContextElement("com.bea.contextelement.servlet.HttpServletRequest", request));
        _context.put("com.bea.contextelement.servlet.HttpServletResponse",
                     new ContextElement("com.bea.contextelement.servlet.HttpServletResponse", response));
    }

    public int size()
    {
        return _context.size();
    }

    public String [] getNames()
    {
        // The array is sized to the map first, so toArray fills it in place rather than returning
        // a new array.
        String [] names = new String [_context.size()];
        _context.keySet().toArray(names);
        return names;
    }

    public Object getValue(String name)
    {
        ContextElement ele = _context.get(name);

        if (ele == null) return null;

        return ele.getValue();
    }

    /**
     * Two passes: the first counts the names that exist so the result has no null slots, and the
     * second copies them in the order given; for {known, unknown} the result has one element.
     */
    public ContextElement [] getValues(String[] names)
    {
        int cnt = 0;
        for (int i = 0; i < names.length; i++) {
            ContextElement ele = _context.get(names[i]);
            
            if (ele != null) cnt++;
        }
        
        ContextElement[] eles = new ContextElement[cnt];
        
        cnt = 0;

        for (int i = 0; i < names.length; i++) {
            ContextElement ele = _context.get(names[i]);

            if (ele != null) eles[cnt++] = ele; 
        }

        return eles;
    }

    // Private data
    private Map<String, ContextElement> _context = new HashMap<String, ContextElement>();
}
