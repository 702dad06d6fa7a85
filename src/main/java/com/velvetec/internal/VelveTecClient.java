/*
 * Runs a subclass's execute() on a supplied ExecutorService and waits up to a timeout for it. run
 * wraps execute() in a cached Callable, submits it and blocks on the Future, swallowing timeouts
 * and failures. Names, messages and the toString prefix come from decode, which reverses a
 * 16-round TEA-style cipher on char pairs using four static keys set by the static initializer.
 * Two static counters, seed and state, are shared by all instances and updated mod 128 in most
 * methods. Several methods throw when an updated counter is even.
 */
package com.velvetec.internal;

import android.graphics.PointF;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A runnable that submits execute() to an executor and waits for it
 * to finish within a timeout.
 * 
 * Param 	- any generic type of data that is stored for execute()
 */

public abstract class VelveTecClient<Params> implements Runnable
{
    /**
     * Built once by callable() and reused for every later run.
     */
    private Callable<Result> callable;
    private String name;
    /**
     * Milliseconds; the constructor sets it to 30000.
     */
    private int timeout;
    public Params[] params;
    
    private ExecutorService executor;
    
    /**
     * Shared across all instances and updated without synchronization.
     */
    private static int seed = 1, state = 0;
    private static char keyA, keyB, keyC, keyD;
    
    @SafeVarargs
    public VelveTecClient(Params... params)
    {
        this.name = decode("", AndroidCharacter.getMirror('0') - 42).intern();
        this.timeout = 30000;
        setParams(params);
    }

    /** implement this to perform your operations */
    public abstract Result execute();

    /***
     * @param params the parameters that are stored for use by execute()
     * @return Reference to itself, for call chaining
     */
    private VelveTecClient setParams(Params... params)
    {
        // state is derived from seed, then seed from state; if state + 59 is even, a
        // NullPointerException is thrown after params is stored.
        state = (seed + 7) % 128;
        
        this.params = params;
        int next = state + 59;
        seed = next % 128;
        if (next % 2 == 0)
            throw null;
        
        return this;
    }
    
    /***
     * @param name set a name for the client that you provide
     * @return Reference to itself, for call chaining
     */
    public final VelveTecClient<Params> setName(String name)
    {
        seed = (state + 95) % 128;
        
        // TextUtils.isEmpty is true for null as well as "", so both reach the exception.
        if (!TextUtils.isEmpty(name)) {
            this.name = name;
            seed = (state + 17) % 128;
            return this;
        }
        
        float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
        // complexToFraction(0, 0, 0) yields 0, so the sign term is 0 and length is 33.
        int length = (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1) + 33;
        throw new IllegalArgumentException(decode("", length).intern());
    }
    
    /***
     * @param timeout the time in milliseconds to wait for
     *  execute() to finish
     *  
     * @return Reference to itself, for call chaining
     */
    public final VelveTecClient<Params> setTimeout(int timeout)
    {
        int current = state;
        int next = current + 45;
        seed = next % 128;
        if (next % 2 == 0) {
            int trap = 62 / 0;
        }
        
        // Zero and negative timeouts are rejected.
        if (timeout <= 0)
            throw new IllegalArgumentException(decode("", (ViewConfiguration.getJumpTapTimeout() >> 16) + 37).intern());
        
        this.timeout = timeout;
        seed = (current + 51) % 128;
        return this;
    }
    
    /**
     * Must be called before run, which submits to this executor without checking it.
     */
    final void setExecutor(ExecutorService executor)
    {
        int current = state;
        int next = current + 125;
        seed = next % 128;
        int parity = next % 2;

        this.executor = executor;
        if (parity == 0)
            throw null;

        seed = (current + 59) % 128;
    }

    @Override
    public final synchronized void run()
    {
        int next = state + 37;
        seed = next % 128;
        
        // Any Exception raised here, including a NullPointerException from an unset executor or an
        // exception from callable(), ends in the empty catch, so run returns without reporting
        // failure.
        try {
            Throwable failure;
            if (next % 2 == 0) {
                Future<Result> future = executor.submit(callable());

                try {

                    future.get(getTimeout(), TimeUnit.MILLISECONDS);
                    View.MeasureSpec.makeMeasureSpec(1, 0);
                    return;

                } catch (TimeoutException e) {

                    PointF.length(0.0F, 0.0F);
                    // On timeout the Future is left as it is, not cancelled, so execute() may keep
                    // running on the executor after run returns.
                    return;

                } catch (Exception e) {

                    failure = e;
                }
            }
            else {
                Future<Result> future = executor.submit(callable());

                try {

                    future.get(getTimeout(), TimeUnit.MILLISECONDS);
                    View.MeasureSpec.makeMeasureSpec(0, 0);
                    return;

                } catch (TimeoutException e) {

                    PointF.length(0.0F, 0.0F);
                    return;

                } catch (Exception e) {

                    failure = e;
                }
            }
            KeyEvent.getMaxKeyCode();
            failure.getMessage();
        }
        catch (Exception e) {
            
        }
    }

    @Override
    public String toString()
    {
        String str = decode("", ((int)(Gravity.getAbsoluteGravity(0, 0) + 7))).intern();
        String result = str + describe();
        seed = (state + 123) % 128;
        
        return result;
    }

    private Callable<Result> callable()
    {
        int next = state + 117;
        seed = next % 128;
        
        if ((next % 2) == 0) {
            int trap = 59 / 0;
        }
        
        // Created lazily; run's lock covers the calls made from run.
        if (this.callable == null) {
            final VelveTecClient<Params> self = this;
            this.callable = new Callable<VelveTecClient.Result>()
            {
                @Override
                public Result call() throws Exception
                {
                    // The Result returned by execute() becomes the Future's value, which run
                    // discards.
                    return self.execute();
                }
            };
        }
        
        Callable<Result> result = this.callable;
        state = (seed + 31) % 128;
        return result;
    }

    private static String decode(String p1, int p2)
    {
        // The input length must be even, because each step reads chars[index] and chars[index +
        // 1], and p2 must not exceed it.
        char[] chars = p1 != null ? p1.toCharArray() : null;
        String result;
        
        // The lock guards enqueue.BuildConfig, a static field used here as the shared loop cursor.
        synchronized (enqueue.values)
        {
            char[] out = new char[chars.length];
            enqueue.BuildConfig = 0;
            
            char[] data = new char[2];
            
            while (enqueue.BuildConfig < chars.length)
            {
                int index = enqueue.BuildConfig;
                data[0] = chars[index];
                data[1] = chars[index + 1];
                // 0xE370 is the low 16 bits of 16 × 0x9E37 (0x9E370), so sum steps down through
                // those multiples; only the low 16 bits matter, since results are cast to char.
                int sum = 0xE370;

                // 16 rounds of a TEA-style decryption on each pair of chars
                for (int i = 0; i < 16; i++)
                {
                    char first = data[0];
                    // + binds tighter than ^, so this is (first+sum) ^ ((first<<4)+keyD) ^
                    // ((first>>>5)+keyC).
                    char second = (char)(data[1] - (first + sum ^ (first << 4) + keyD ^ (first >>> 5) + keyC));
                    data[1] = second;
                    int mix = second + sum ^ (second << 4) + keyA;
                    data[0] = (char)(first - ((second >>> 5) + keyB ^ mix));
                    sum -= 0x9E37;
                }
                
                int pos = enqueue.BuildConfig;
                out[pos] = data[0];
                out[pos + 1] = data[1];
                enqueue.BuildConfig = pos + 2;
            }
            
            // Only the first p2 decoded chars are kept.
            result = new String(out, 0, p2);
        }
        
        return result;
    }
    
    private String describe()
    {
        seed = (state + 95) % 128;
        String name = this.name;

        // When the name equals a decoded value, ignoring case, a separator and hashCode are
        // appended to tell instances apart.
        if (name.equalsIgnoreCase(decode("", 6 - View.resolveSizeAndState(0, 0, 0)).intern()))
        {
            String str = this.name + decode("", (-TextUtils.lastIndexOf("", '0', 0, 0))).intern() + this.hashCode();
            
            seed = (state + 21) % 128;
            return str;
        }
        
        return this.name;
    }
    
    private int getTimeout()
    {
        int current = state;
        int next = current + 59;
        seed = next % 128;
        
        if (next % 2 == 0)
            throw null;
        
        int value = timeout;
        seed = (current + 25) % 128;
        return value;
    }

    static void initKeys()
    {
        // decode reads these four keys, so they must be set before its first call.
        keyA = (char)0x6f7b;
        keyC = (char)0x3b13;
        keyB = (char)0xc72f;
        keyD = (char)0x8d95;
    }

    public static final class Result
    {
        private boolean cancelled = false;
    }
    
    static {
        // Runs initKeys before the decode call below, keeping the order decode depends on.
        initKeys();
        
        decode("", (ViewConfiguration.getKeyRepeatDelay() >> 16) + 10);
        seed = (state + 21) % 128;
    }
    
}
