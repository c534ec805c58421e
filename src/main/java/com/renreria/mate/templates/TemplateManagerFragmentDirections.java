/*
 * Supplies the navigation action from the template manager to the template info screen, carrying
 * the same isAddTemplateFte flag that TemplateInfoFragmentArgs reads. The factory method returns
 * an action with no flag set. setIsAddTemplateFte stores the flag in a map and returns the same
 * object for chaining, and getArguments packs it into a Bundle, writing false when it was never
 * set.
 */
package com.renreria.mate.templates;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import java.util.HashMap;

public class TemplateManagerFragmentDirections {
    /**
     * Private, so the class serves only as a holder of static factory methods.
     */
    private TemplateManagerFragmentDirections() {
    }

    @NonNull
    public static ActionTemplateManagerToInfoFragment actionTemplateManagerToInfoFragment() {
        return new ActionTemplateManagerToInfoFragment();
    }

    public static class ActionTemplateManagerToInfoFragment implements NavDirections {
        @NonNull
        private final HashMap arguments = new HashMap();

        private ActionTemplateManagerToInfoFragment() {
        }

        @NonNull
        public ActionTemplateManagerToInfoFragment setIsAddTemplateFte(boolean isAddTemplateFte) {
            this.arguments.put("isAddTemplateFte", isAddTemplateFte);
            return this;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public Bundle getArguments() {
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
        public int getActionId() {
            // Identifies the action in the navigation graph, and equals and hashCode include it
            // alongside the flag.
            return R.id.action_template_manager_to_info_fragment;
        }

        @SuppressWarnings("unchecked")
        public boolean getIsAddTemplateFte() {
            // An unset value reads as false, as in getArguments.
            return arguments.containsKey("isAddTemplateFte") && (boolean) arguments.get("isAddTemplateFte");
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            ActionTemplateManagerToInfoFragment that = (ActionTemplateManagerToInfoFragment) object;
            // An action with the flag explicitly set to false is not equal to one where it was
            // never set, even though both produce the same Bundle.
            if (arguments.containsKey("isAddTemplateFte") != that.arguments.containsKey("isAddTemplateFte")) {
                return false;
            }
            if (getIsAddTemplateFte() != that.getIsAddTemplateFte()) {
                return false;
            }
            if (getActionId() != that.getActionId()) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = 1;
            // For example, with the flag true the result is 31 * (31 * 1 + 1) + actionId, which is
            // 992 plus the action id.
            result = 31 * result + (getIsAddTemplateFte() ? 1 : 0);
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionTemplateManagerToInfoFragment(actionId=" + getActionId() + "){" +
                    "isAddTemplateFte=" + getIsAddTemplateFte() +
                    "}";
        }
    }
}
