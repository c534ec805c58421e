/*
 * Holds the single boolean navigation argument isAddTemplateFte in a key-to-value map and converts
 * it to and from a Bundle. fromBundle and toBundle both substitute false when the key is absent,
 * so a round trip always yields a bundle that carries the key. The nested Builder fills its own
 * map and copies it into a new instance on build, so later builder changes do not reach objects
 * already built.
 */
package com.renreria.mate.templates;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class TemplateInfoFragmentArgs implements NavArgs {
    @NonNull
    private final HashMap arguments = new HashMap();

    private TemplateInfoFragmentArgs() {
    }

    @SuppressWarnings("unchecked")
    private TemplateInfoFragmentArgs(@NonNull HashMap argumentsMap) {
        this.arguments.putAll(argumentsMap);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static TemplateInfoFragmentArgs fromBundle(@NonNull Bundle bundle) {
        TemplateInfoFragmentArgs __result = new TemplateInfoFragmentArgs();
        bundle.setClassLoader(TemplateInfoFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("isAddTemplateFte")) {
            boolean isAddTemplateFte;
            isAddTemplateFte = bundle.getBoolean("isAddTemplateFte");
            __result.arguments.put("isAddTemplateFte", isAddTemplateFte);
        } else {
            __result.arguments.put("isAddTemplateFte", false);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    public boolean getIsAddTemplateFte() {
        // Reads the boxed value back and unboxes it. Instances made by fromBundle always hold the
        // key, defaulting to false.
        return (boolean) arguments.get("isAddTemplateFte");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        if (arguments.containsKey("isAddTemplateFte")) {
            boolean isAddTemplateFte = (boolean) arguments.get("isAddTemplateFte");
            __result.putBoolean("isAddTemplateFte", isAddTemplateFte);
        } else {
            __result.putBoolean("isAddTemplateFte", false);
        }
        return __result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        TemplateInfoFragmentArgs that = (TemplateInfoFragmentArgs) object;
        // Two instances are equal only if they agree both on whether the key is present and on its
        // value.
        if (arguments.containsKey("isAddTemplateFte") != that.arguments.containsKey("isAddTemplateFte")) {
            return false;
        }
        return getIsAddTemplateFte() == that.getIsAddTemplateFte();
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Starts from 1, so true hashes to 31 * 1 + 1 = 32 and false hashes to 31.
        result = 31 * result + (getIsAddTemplateFte() ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TemplateInfoFragmentArgs{" +
                "isAddTemplateFte=" + getIsAddTemplateFte() +
                "}";
    }

    public static class Builder {
        @NonNull
        private final HashMap arguments = new HashMap();

        public Builder() {
        }

        @SuppressWarnings("unchecked")
        public Builder(@NonNull TemplateInfoFragmentArgs original) {
            // Copies the original's map, so edits made through the builder leave the original
            // unchanged.
            this.arguments.putAll(original.arguments);
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public TemplateInfoFragmentArgs build() {
            // The constructor copies the builder's map with putAll, so the result is independent
            // of the builder.
            TemplateInfoFragmentArgs result = new TemplateInfoFragmentArgs(arguments);
            return result;
        }

        @NonNull
        public Builder setIsAddTemplateFte(boolean isAddTemplateFte) {
            arguments.put("isAddTemplateFte", isAddTemplateFte);
            return this;
        }

        @SuppressWarnings("unchecked")
        public boolean getIsAddTemplateFte() {
            return (boolean) arguments.get("isAddTemplateFte");
        }
    }
}
