/*
 * Runs five repository payment calls and exposes each as LiveData that goes from loading to
 * success or error. Every operation follows the same pattern: dispose its own previous
 * subscription, subscribe again, post loading on subscribe and then the result or the error, and
 * register the subscription in a shared composite. onCleared disposes them all when the view model
 * is discarded. Because LiveData.setValue is used throughout, operations should be called, and
 * results delivered, on the main thread.
 */
package com.zenraren.aperider.viewmodels;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.zenraren.aperider.data.repositories.PayURepository;
import com.zenraren.aperider.features.personal.bean.PaymentParamsBean;
import com.zenraren.aperider.features.personal.bean.UserBalanceBean;
import com.zenraren.aperider.features.personal.bean.UserCardBean;
import com.zenraren.aperider.utils.DataResponse;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.util.List;

public class PayUViewModel extends ViewModel {
    /**
     * Holds every subscription made here so that onCleared can dispose any that are still running.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private PayURepository payURepository;

    // Add card
    private final MutableLiveData<DataResponse<PaymentParamsBean>> addCardResponse = new MutableLiveData<>();
    /**
     * Tracks only the latest add-card subscription; the fields of the same kind below do this for
     * their own operations.
     */
    private Disposable addCardDisposable = null;

    // Recharge card
    private final MutableLiveData<DataResponse<PaymentParamsBean>> rechargeCardResponse = new MutableLiveData<>();
    private Disposable rechargeCardDisposable = null;

    // get user balance
    private final MutableLiveData<DataResponse<UserBalanceBean>> userBalanceResponse = new MutableLiveData<>();
    private Disposable userBalanceDisposable = null;

    // set default card
    private final MutableLiveData<DataResponse<List<UserCardBean>>> setDefaultCardResponse = new MutableLiveData<>();
    /**
     * Serves deleteCard, even though it sits under the set-default heading.
     */
    private final MutableLiveData<DataResponse<List<UserCardBean>>> deleteCardResponse = new MutableLiveData<>();
    private Disposable setDefaultCardDisposable = null;
    private Disposable deleteCardDisposable = null;

    /**
     * Package-private, so code outside this package has to create instances through a factory such
     * as PayUViewModelFactory.
     */
    PayUViewModel(PayURepository payURepository){
        this.payURepository = payURepository;
    }

    // Add card
    public void addCard(){
        // Cancels an earlier request that is still in flight: if addCard is called twice quickly,
        // the first result never reaches the LiveData, and observers see loading followed only by
        // the second outcome.
        if(addCardDisposable != null){
            addCardDisposable.dispose();
        }

        // doOnSubscribe runs on the calling thread before the request starts, so loading is posted
        // first; setValue throws when called off the main thread, so the callbacks rely on the
        // repository delivering there.
        addCardDisposable = payURepository.getAddCardParams()
                .doOnSubscribe(disposable -> this.addCardResponse.setValue(DataResponse.loading()))
                .subscribe(
                        (PaymentParamsBean paymentParamsBean) -> this.addCardResponse.setValue(DataResponse.success(paymentParamsBean)),
                        (Throwable thr) -> this.addCardResponse.setValue(DataResponse.error(thr))
                );
        disposables.add(addCardDisposable);
    }
    public MutableLiveData<DataResponse<PaymentParamsBean>> getAddCardResponse (){ return addCardResponse; }


    // Recharge card
    public void rechargeCard(BigDecimal amount){
        // Follows the same replace-the-previous rule as addCard, so a newer amount supersedes a
        // recharge that has not finished.
        if(rechargeCardDisposable != null){
            rechargeCardDisposable.dispose();
        }

        rechargeCardDisposable = payURepository.getRechargeParams(amount)
                .doOnSubscribe(disposable -> this.rechargeCardResponse.setValue(DataResponse.loading()))
                .subscribe(
                        (PaymentParamsBean paymentParamsBean) -> this.rechargeCardResponse.setValue(DataResponse.success(paymentParamsBean)),
                        (Throwable thr) -> this.rechargeCardResponse.setValue(DataResponse.error(thr))
                );
        disposables.add(rechargeCardDisposable);
    }
    public MutableLiveData<DataResponse<PaymentParamsBean>> getRechargeCardResponse(){ return rechargeCardResponse; }


    // get user balance
    public void getUserBalance(){
        // A refresh discards any balance request still pending, so the balance shown is always the
        // one from the newest call.
        if(userBalanceDisposable != null){
            userBalanceDisposable.dispose();
        }

        userBalanceDisposable = payURepository.getUserBalance()
                .doOnSubscribe(disposable -> this.userBalanceResponse.setValue(DataResponse.loading()))
                .subscribe(
                        (UserBalanceBean userBalanceBean) -> this.userBalanceResponse.setValue(DataResponse.success(userBalanceBean)),
                        (Throwable thr) -> this.userBalanceResponse.setValue(DataResponse.error(thr))
                );
        disposables.add(userBalanceDisposable);
    }
    public MutableLiveData<DataResponse<UserBalanceBean>> getUserBalanceResponse (){ return userBalanceResponse; }


    // set default card
    public void setDefaultCard(Long cardId){
        // Only the most recent cardId's result is delivered, because a pending call for another
        // card is disposed first.
        if(setDefaultCardDisposable != null){
            setDefaultCardDisposable.dispose();
        }

        setDefaultCardDisposable = payURepository.setDefaultCard(cardId)
                .doOnSubscribe(disposable -> this.setDefaultCardResponse.setValue(DataResponse.loading()))
                .subscribe(
                        (List<UserCardBean> userCardBeans) -> this.setDefaultCardResponse.setValue(DataResponse.success(userCardBeans)),
                        (Throwable thr) -> this.setDefaultCardResponse.setValue(DataResponse.error(thr))
                );
        disposables.add(setDefaultCardDisposable);
    }
    /**
     * Returns the results of the set-default calls, not which card is currently the default.
     */
    public MutableLiveData<DataResponse<List<UserCardBean>>> getDefaultCardResponse(){ return setDefaultCardResponse; }


    // delete card
    public void deleteCard(Long cardId){
        // As in setDefaultCard, deleting two cards in quick succession reports only the second
        // card's result.
        if(deleteCardDisposable != null){
            deleteCardDisposable.dispose();
        }

        deleteCardDisposable = payURepository.deleteCard(cardId)
                .doOnSubscribe(disposable -> this.deleteCardResponse.setValue(DataResponse.loading()))
                .subscribe(
                        (List<UserCardBean> userCardBeans) -> this.deleteCardResponse.setValue(DataResponse.success(userCardBeans)),
                        (Throwable thr) -> this.deleteCardResponse.setValue(DataResponse.error(thr))
                );
        disposables.add(deleteCardDisposable);
    }
    public MutableLiveData<DataResponse<List<UserCardBean>>> getDeleteCardResponse(){ return deleteCardResponse; }


    @Override
    protected void onCleared() {
        // clear disposes every registered subscription, including ones already replaced, and
        // leaves the composite usable again.
        disposables.clear();
    }
}
