// Stand-in for the SDK base module's internal helpers: the Retrofit for member API calls.
package io.privobex.android.sdk.base.internal;

import com.ikala.android.httptask.iKalaHttpUtils;

import io.privobex.android.sdk.base.identity.Identity;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class Utils {

    /**
     * A Retrofit on the shared client with the given interceptors; a member identity adds its
     * token to every request as a bearer authorization.
     */
    public static Retrofit createMemberRetrofit(String baseUrl, final Identity identity, Interceptor[] interceptors) {
        OkHttpClient.Builder builder = iKalaHttpUtils.getOkHttpClient().newBuilder();
        for (Interceptor interceptor : interceptors) {
            builder.addInterceptor(interceptor);
        }
        if (identity != null && identity.getToken() != null) {
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    return chain.proceed(chain.request().newBuilder()
                            .header("Authorization", "Bearer " + identity.getToken()).build());
                }
            });
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .addConverterFactory(MoshiConverterFactory.create())
                .build();
    }
}
