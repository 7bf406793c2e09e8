package com.zenraren.aperider;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import butterknife.internal.DebouncingOnClickListener;

import com.zenraren.aperider.data.api.old.RetrofitHttp;
import com.zenraren.aperider.utils.bluetooth.BLEService;
import com.zenraren.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that talk to the stand-in server: one StubServer per JVM (per Robolectric sandbox) on a
 * free port, and System property aperider.server pointing at it before any app class reads BuildConfig.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected static StubServer server;
    /** The app's requests (RetrofitHttp.client), so that a test ends only when their answers have been handled. */
    private static final Dispatcher calls = new Dispatcher();

    static {
        // 同设备上一样（"Dalvik"），Retrofit 把回答交给主线程的 looper，而不是 OkHttp 的线程
        System.setProperty("java.vm.name", "Dalvik");
        // 测试不碰外部主机：库里写死的地址（如 Braintree 取 PayPal 的配置）只到本机一个不存在的代理
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        startServer();
        calls.setMaxRequestsPerHost(calls.getMaxRequests()); // 同每个 client 各有 Dispatcher 时一样，不排队
        RetrofitHttp.client.dispatcher(calls);
    }

    private static synchronized void startServer() {
        if (server != null) {
            return;
        }
        try {
            server = StubServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
        System.setProperty("aperider.server", server.url());
    }

    @BeforeClass
    public static void checkEndpoint() {
        startServer();
        // BuildConfig 已经在别处以未设置的属性初始化时，请求会走到给定主机：这里直接失败
        if (!BuildConfig.ENDPOINT_URL.startsWith(server.url())
                || !BuildConfig.NEW_ENDPOINT_URL.startsWith(server.url())) {
            throw new IllegalStateException("BuildConfig was read before aperider.server was set: "
                    + BuildConfig.ENDPOINT_URL);
        }
    }

    /**
     * 宿主的准备：FileProvider 把各目录缓存在静态表里，而每个测试的临时目录不同；
     * 宿主不运行 Service，bindService 要的蓝牙 Service 在这里做好（Robolectric 默认给 null）。
     */
    @Before
    public void setUpHost() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // ButterKnife 的防连击开关是静态的，由发到主 looper 的任务打开；上一个测试结束时它可能还关着
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                Robolectric.setupService(BLEService.class).onBind(new Intent(app, BLEService.class)));
    }

    /**
     * Answers still on their way when a test ends would be posted to the main looper after Robolectric has reset it,
     * and run in the next test's set-up (on old screens, before there is an application): handle them here.
     */
    @After
    public void awaitAnswers() {
        waitUntil(() -> calls.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the phone in at the server and stores the token as the app's own sign-in does. */
    protected String signIn(String phone) {
        String token = server.signIn(phone);
        SharedPreferences sp = RuntimeEnvironment.getApplication()
                .getSharedPreferences("save_name", Context.MODE_PRIVATE);
        sp.edit().putString("token", token).putString("phone", phone).commit();
        return token;
    }

    /**
     * The next request of this requestType (or path) answers HTTP 500, so that Retrofit hands the screen no body:
     * after the step the screen shows the server-error dialog, as for a failed request, and does not crash.
     */
    protected void serverFails(String request, Runnable step) {
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
        server.failNext(request);
        step.run();
        String message = RuntimeEnvironment.getApplication().getString(R.string.service_error);
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
                && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
    }

    /** Idles the main looper (Retrofit answers are posted there) until the condition holds; fails after ~10 s. */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }
}
