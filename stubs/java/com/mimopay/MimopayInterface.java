package com.mimopay;

import java.util.ArrayList;

/** Stand-in for Mimopay's result callback (see Mimopay). */
public interface MimopayInterface {
    void onReturn(String info, ArrayList<String> params);
}
