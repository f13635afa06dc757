// Stand-in for the Salesforce Marketing Cloud SDK's RegistrationManager, which no registry serves.
// Keeps the contact key and tags; an edit changes them only when committed.
package com.salesforce.marketingcloud.registration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RegistrationManager {
    private String contactKey;
    private final Set<String> tags = new LinkedHashSet<>();

    public synchronized Editor edit() {
        return new Editor();
    }

    public synchronized String getContactKey() {
        return contactKey;
    }

    public synchronized Set<String> getTags() {
        return new LinkedHashSet<>(tags);
    }

    public class Editor {
        private String newContactKey;
        private final List<String> added = new ArrayList<>();
        private final List<String> removed = new ArrayList<>();

        public Editor setContactKey(String contactKey) {
            newContactKey = contactKey;
            return this;
        }

        public Editor addTag(String tag) {
            added.add(tag);
            removed.remove(tag);
            return this;
        }

        public Editor removeTag(String tag) {
            removed.add(tag);
            added.remove(tag);
            return this;
        }

        /**
         * This always returns true and applies the edit in memory only, while the SDK's commit
         * also queues the registration to be sent to the server.
         */
        public boolean commit() {
            synchronized (RegistrationManager.this) {
                if (newContactKey != null) {
                    contactKey = newContactKey;
                }
                tags.addAll(added);
                tags.removeAll(removed);
            }
            return true;
        }
    }
}
