// Stand-in for the help desk's user admin utility: finds an account's existing contact among the
// UserDefinition rows (USERID, EMAIL_ID, LOGIN_NAME, DOMAIN, ACCOUNTID) of the in-memory store.
package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.MemoryStore;
import com.adventnet.persistence.Row;

import java.util.Objects;

public class MSPUserAdminUtil {

    private static final MSPUserAdminUtil INSTANCE = new MSPUserAdminUtil();

    public static MSPUserAdminUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The id of the account's user with that e-mail address, or with that login name in that domain;
     * null when there is none. option and userType (null and "Contact" from the caller) are not used:
     * the users of an account are its contacts.
     */
    public Long getUserIdToUpdate(String email, String loginName, String domain, Long accountId, Object option, String userType) {
        for (Row user : MemoryStore.getInstance().getRows("UserDefinition")) {
            if (accountId != null && accountId.equals(user.get("ACCOUNTID"))
                    && ((email != null && email.equalsIgnoreCase((String) user.get("EMAIL_ID")))
                    || (loginName != null && loginName.equalsIgnoreCase((String) user.get("LOGIN_NAME")) && Objects.equals(domain, user.get("DOMAIN"))))) {
                return (Long) user.get("USERID");
            }
        }
        return null;
    }
}
