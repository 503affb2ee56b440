package com.mol.payment;

import android.os.Bundle;

/** Stand-in for MOL's payment callback (see MOLPayment). */
public interface PaymentListener {
    void onBack(int action, Bundle data);
}
