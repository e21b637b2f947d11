/*
 * Builds one Retrofit instance whose OkHttp client stamps every request with platform and SDK
 * headers, an HTTP Basic credential and a User-Agent, and pins certificates for two API hosts. The
 * constructor assembles the client once, and the two request methods create a service proxy from
 * that shared Retrofit and enqueue the call, so results arrive only through the supplied
 * callbacks. The static factories supply the pinner and the header interceptor to the constructor
 * and can build the same objects elsewhere.
 */
package com.drarevel.blinkup.retrofit;

import android.os.Build;

import com.drarevel.blinkup.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class ImpOkHttpClient {
    private final Retrofit retrofit;

    /**
     * Instantiate a new ImpOkHttpClient with a base url.
     *
     * @param baseUrl url that will be used when making requests
     */
    public ImpOkHttpClient(String baseUrl, String apiKey) {
        // Network interceptors run in the order added, so the build-info headers are attached
        // before the auth interceptor below adds its headers.
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder()
                .addNetworkInterceptor(createBuildInfoInterceptor())
                .certificatePinner(createCertificatePinner());
        try {
            // The credential is the API key followed by a colon, which is the Basic form with an
            // empty password; for key "k1" the encoded bytes are those of "k1:". It is computed
            // once here and captured by the interceptor.
            final String authLineFull = "Basic " + Base64.encodeToString((apiKey + ":").getBytes("UTF-8"), 2);
            okBuilder.addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // Add HTTP Basic auth header.
                    Request request = chain.request();
                    Request newRequest = request.newBuilder()
                            .addHeader("Authorization", authLineFull)
                            .addHeader("User-Agent", System.getProperty("http.agent") + " v6.3.3").build();
                    return chain.proceed(newRequest);
                }
            });
        } catch (UnsupportedEncodingException e) {
            // No such Charset?
        }
        // Moshi converts the request bodies and the JSON responses, such as Token, for every call
        // made through this instance.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okBuilder.build())
                .addConverterFactory(MoshiConverterFactory.create())
                .build();
    }

    public void acquireSetupToken(String plan_id, Callback<Token> tokenCallback) {
        // A new proxy is created on each call, and the body carries only the plan id. enqueue
        // returns at once, and the outcome reaches tokenCallback asynchronously.
        AcquireToken service = retrofit.create(AcquireToken.class);
        AcquireToken.AcquireTokenRequest body = new AcquireToken.AcquireTokenRequest();
        body.plan_id = plan_id;
        service.acquire(body).enqueue(tokenCallback);
    }

    public void getTokenStatus(String tokenId, Callback<ResponseBody> callback) {
        // The raw ResponseBody is handed back unconverted, so the callback must read it and close
        // it itself.
        retrofit.create(AcquireToken.class).status(tokenId).enqueue(callback);
    }

    /**
     * Construct a OkHttp certificate pinner to verify certificates during connection.  If the certificate pin fails,
     * a SSLPeerUnverifiedException is thrown.
     *
     * @return CertificatePinner that will verify for api.drarevel.com, api.az.drarevel.io
     */
    public static CertificatePinner createCertificatePinner() {
        final String[] PINS;
        // A connection to the first host passes if any certificate in its chain matches one of
        // these six SHA-256 key hashes. The second host accepts a single hash, and hosts not added
        // here are not pinned.
        PINS = new String[]{
                "sha256/h6801m+z8v3zbgkRHpq6L29Esgfzhj89C1SyUCOQmqU=",
                "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=",
                "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=",
                "sha256/NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k=",
                "sha256/9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U=",
                "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I="};
        CertificatePinner.Builder pinnerBuidler = new CertificatePinner.Builder();
        for (String pin : PINS) {
            pinnerBuidler.add("api.drarevel.com", pin);
        }
        return pinnerBuidler.add("api.az.drarevel.io", "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=").build();
    }

    /**
     * Construct a Interceptor to add build info headers
     *
     * @return Interceptor
     */
    public static Interceptor createBuildInfoInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The header values come from the running device, such as the OS release string
                // and the model name, and are added to every request sent over the network.
                Request.Builder builder = chain.request().newBuilder()
                        .addHeader("X-EI-Mobile-Platform", "Android")
                        .addHeader("X-EI-Mobile-SDK-Version", "6.3.3")
                        .addHeader("X-EI-Mobile-SDK-Hardware-OS", Build.VERSION.RELEASE)
                        .addHeader("X-EI-Mobile-SDK-Hardware-Version", Build.MODEL);
                return chain.proceed(builder.build());
            }
        };
    }
}
