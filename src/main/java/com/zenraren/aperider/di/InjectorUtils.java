/*
 * Builds a PayU view-model factory by hand-wiring its repository. The repository gets the shared
 * API service, new main and network schedulers, and the "save_name" preferences, which is where
 * the login token is read from.
 */
package com.zenraren.aperider.di;

import android.content.Context;

import com.zenraren.aperider.data.api.RetrofitClient;
import com.zenraren.aperider.data.repositories.PayURepository;
import com.zenraren.aperider.utils.schedulers.MainScheduler;
import com.zenraren.aperider.utils.schedulers.NetworkScheduler;
import com.zenraren.aperider.viewmodels.PayUViewModelFactory;

public class InjectorUtils {
    private static PayURepository getPayURepository(Context context) {
        // Each call makes a new repository, so its token is a snapshot taken at the time of the
        // call. "save_name" is the same preferences file BaseActivity reads the token from.
        return new PayURepository(RetrofitClient.getApiService(), new MainScheduler(), new NetworkScheduler(),
                context.getSharedPreferences("save_name", Context.MODE_PRIVATE));
    }

    public static PayUViewModelFactory providePayUViewModelFactory(Context context) {
        PayURepository repository = getPayURepository(context);
        return new PayUViewModelFactory(repository);
    }



}
