/*
 * Builds PayUViewModel instances around the repository passed in at construction, which lets a
 * ViewModelProvider create the view model through its package-private constructor.
 */
package com.zenraren.aperider.viewmodels;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import com.zenraren.aperider.data.repositories.PayURepository;

public class PayUViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private PayURepository payURepository;

    public PayUViewModelFactory(PayURepository payURepository){
        this.payURepository = payURepository;
    }

    @Override
    public @NonNull<T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Accepts PayUViewModel or any of its supertypes, such as ViewModel itself, so the
        // unchecked cast below holds; any other class throws IllegalArgumentException.
        if(!modelClass.isAssignableFrom(PayUViewModel.class)) throw new IllegalArgumentException("Unknown ViewModel class");
        return (T) new PayUViewModel(this.payURepository);
    }
}
