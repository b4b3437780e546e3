/*
 * Checks that Config's default instance is the one registered with MessageBase, and traces
 * dynamicMethod through each operation number it answers.
 */
package com.dalbetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.config.data.Config;
import app.config.data.ConfigBuilder;
import app.config.data.ConfigFields;
import app.config.data.MessageBase;
import app.config.data.ProtoInfo;

public class ConfigTest {
    @Test
    public void dynamicMethodAnswersEachOperation() {
        Config config = Config.getDefaultInstance();
        assertSame(config, MessageBase.defaultInstances.get(Config.class));
        assertEquals((byte) 1, config.dynamicMethod(1, null, null));
        ProtoInfo info = (ProtoInfo) config.dynamicMethod(3, null, null);
        assertSame(config, info.defaultInstance);
        // Operation 3 describes the message: its ProtoInfo points back at the default instance,
        // with the field-name array at index 2.
        assertArrayEquals(new Object[] {"", "", ConfigFields.fields, ""}, info.objects);
        // Operation 4 yields a fresh instance, operation 6 the default one again, and operation 2
        // answers null.
        assertNotSame(config, config.dynamicMethod(4, null, null));
        assertTrue(config.dynamicMethod(5, null, null) instanceof ConfigBuilder);
        assertSame(config, config.dynamicMethod(6, null, null));
        assertNull(config.dynamicMethod(2, null, null));
    }
}
