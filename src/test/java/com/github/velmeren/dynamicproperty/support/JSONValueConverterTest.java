/*
 * Checks JSONValueConverter on a primitive, a boxed boolean, a String target, a JSON object bound
 * to ExampleBean.Endpoint, and a blank input.
 */
package com.github.velmeren.dynamicproperty.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.github.velmeren.dynamicproperty.example.ExampleBean;

import org.junit.Test;

public class JSONValueConverterTest {

    private final JSONValueConverter converter = new JSONValueConverter();

    @Test
    public void convertsPrimitivesStringsAndJsonObjects() {
        assertEquals(Integer.valueOf(42), converter.convert("42", int.class));
        assertEquals(Boolean.TRUE, converter.convert("true", Boolean.class));
        // With String as the target, the JSON text is returned unchanged.
        assertEquals("{\"a\":1}", converter.convert("{\"a\":1}", String.class));

        ExampleBean.Endpoint endpoint = converter.convert("{\"host\":\"h\",\"port\":81}", ExampleBean.Endpoint.class);
        assertEquals("h", endpoint.getHost());
        assertEquals(81, endpoint.getPort());

        // Blank input gives null, even for the primitive target int.
        assertNull(converter.convert(" ", int.class));
    }
}
