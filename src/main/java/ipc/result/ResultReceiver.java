package ipc.result;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.RestrictTo;

@SuppressLint({"BanParcelableUsage"})
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ResultReceiver implements Parcelable {
    public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {
        public ResultReceiver createFromParcel(Parcel in) {
            return new ResultReceiver(in);
        }

        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
    final boolean useHandler;
    final Handler handler;
    IResultReceiver receiver;

    // Binder calls arrive on a binder thread. They are posted to the handler when one is set,
    // otherwise onReceiveResult runs on that thread.
    class RemoteReceiver extends IResultReceiver.ResultReceiverStub {

        public void onReceiveResult(int resultCode, Bundle resultData) {
            Handler handler = ResultReceiver.this.handler;
            if (handler != null) {
                handler.post(ResultReceiver.this.new ResultRunnable(resultCode, resultData));
            } else {
                ResultReceiver.this.onReceiveResult(resultCode, resultData);
            }
        }
    }

    class ResultRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        public void run() {
            ResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }
    }


    // Instances read from a parcel never use a handler, so send always forwards through the binder
    // read here.
    ResultReceiver(Parcel in) {
        this.useHandler = false;
        this.handler = null;
        this.receiver = IResultReceiver.ResultReceiverStub.asInterface(in.readStrongBinder());
    }

    public void send(int resultCode, Bundle resultData) {
        // With useHandler set, the result is delivered locally, posted to the handler or run
        // inline. Otherwise it goes over the binder. With a null receiver nothing happens, and a
        // RemoteException is dropped.
        if (this.useHandler) {
            Handler handler = this.handler;
            if (handler != null) {
                handler.post(new ResultRunnable(resultCode, resultData));
            } else {
                onReceiveResult(resultCode, resultData);
            }
        } else if (this.receiver != null) {
            try {
                this.receiver.onReceiveResult(resultCode, resultData);
            } catch (RemoteException e) {
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    // Hook for subclasses; by default a result is discarded.
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    // The stub is created lazily under a lock, so every write of this object hands out the same
    // binder.
    public void writeToParcel(Parcel dest, int flags) {
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new RemoteReceiver();
            }
            dest.writeStrongBinder(this.receiver.asBinder());
        }
    }
}
