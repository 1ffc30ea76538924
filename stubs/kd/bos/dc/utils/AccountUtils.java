// Stand-in for the platform's account lookup: the account number is the id.
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    public static Account getAccountById(String id) {
        return new Account(id);
    }
}
