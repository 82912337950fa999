/*
 * A placeholder JUnit test that passes without exercising any application code.
 */
package com.quavotec.documentservices;

import org.junit.Assert;
import org.junit.Test;

public class AppTest 
{
    @Test
    public void shouldAnswerWithTrue()
    {
        Assert.assertTrue( true );
    }
}
