/** Stand-in host: the custom field types of the stand-in (subclasses of the stubs' type classes) and how the host stores their values. */
package standin.issue;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.MultipleCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.ReadOnlyCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A type's stored value: text (String), date and date-time ({@link java.sql.Timestamp}), user
 * ({@link ApplicationUser}), select ({@link Option}), multi-select (list of options), cascading (map of
 * {@code null} to the parent option and {@code "1"} to the child option), sprint (list of sprints). Input strings
 * (issue input parameters): dates in the picker formats (ISO 8601 also read), users by name or key, options and
 * sprints by id or name.
 */
public final class CustomFieldTypes {
    private static final String SYSTEM = "com.atlassian.jira.plugin.system.customfieldtypes:";

    private CustomFieldTypes() {
    }

    /** What the host does with the values of a type. */
    public interface HostType {
        /** The value to store from the input strings ({@code childValues}: a cascading field's child level); null if blank. */
        Object fromInput(StandinCustomField field, String[] values, String[] childValues) throws FieldValidationException;

        /** The value as text (views, change log, searches). */
        String asText(Object value);
    }

    /** The type named in the data file (text, readonly, date, datetime, user, select, multiselect, cascading, sprint). */
    static CustomFieldType<?, ?> create(String name, Fields fields) {
        switch (name == null ? "text" : name) {
            case "text": return new Text();
            case "readonly": return new ReadOnly();
            case "date": return new DatePicker();
            case "datetime": return new DateTimePicker();
            case "user": return new UserPicker(fields);
            case "select": return new Select(fields);
            case "multiselect": return new MultiSelect(fields);
            case "cascading": return new Cascading();
            case "sprint": return new SprintType(fields);
            default: throw new IllegalArgumentException("Unknown custom field type '" + name + "'");
        }
    }

    static String first(String[] values) {
        if (values != null) {
            for (String v : values) {
                if (v != null && !v.trim().isEmpty()) {
                    return v.trim();
                }
            }
        }
        return null;
    }

    static Date parse(String text, DateTimeStyle picker, DateTimeStyle iso) throws FieldValidationException {
        for (DateTimeStyle style : new DateTimeStyle[] {picker, iso, DateTimeStyle.ISO_8601_DATE}) {
            try {
                return Fields.FORMATS.formatter().withStyle(style).parse(text);
            } catch (IllegalArgumentException e) {
                // next form
            }
        }
        throw new FieldValidationException("Invalid date format '" + text + "'. Please enter the date in the format "
                + standin.SimpleDateTimeFormatterFactory.pattern(picker) + ".");
    }

    static String format(Date date, DateTimeStyle style) {
        return date == null ? null : Fields.FORMATS.formatter().withStyle(style).format(date);
    }

    public static class Text extends GenericTextCFType implements HostType {
        @Override
        public String getKey() {
            return SYSTEM + "textfield";
        }

        @Override
        public String getSingularObjectFromString(String string) {
            return string;
        }

        @Override
        public String getStringFromSingularObject(String singularObject) {
            return singularObject;
        }

        @Override
        public Object fromInput(StandinCustomField field, String[] values, String[] childValues) {
            return first(values);
        }

        @Override
        public String asText(Object value) {
            return value == null ? null : value.toString();
        }
    }

    public static class ReadOnly extends ReadOnlyCFType implements HostType {
        private final Text text = new Text();

        @Override
        public String getKey() {
            return SYSTEM + "readonlyfield";
        }

        @Override
        public String getSingularObjectFromString(String string) {
            return string;
        }

        @Override
        public String getStringFromSingularObject(String singularObject) {
            return singularObject;
        }

        @Override
        public Object fromInput(StandinCustomField field, String[] values, String[] childValues) {
            return text.fromInput(field, values, childValues);
        }

        @Override
        public String asText(Object value) {
            return text.asText(value);
        }
    }

    public static class DatePicker extends DateCFType implements HostType {
        @Override
        public String getKey() {
            return SYSTEM + "datepicker";
        }

        @Override
        public Date getSingularObjectFromString(String string) throws FieldValidationException {
            return string == null || string.trim().isEmpty() ? null
                    : parse(string, DateTimeStyle.DATE_PICKER, DateTimeStyle.ISO_8601_DATE);
        }

        @Override
        public String getStringFromSingularObject(Date singularObject) {
            return format(singularObject, DateTimeStyle.DATE_PICKER);
        }

        @Override
        public Object fromInput(StandinCustomField field, String[] values, String[] childValues) throws FieldValidationException {
            Date date = getSingularObjectFromString(first(values));
            return date == null ? null : new java.sql.Timestamp(date.getTime());
        }

        @Override
        public String asText(Object value) {
            return format((Date) value, DateTimeStyle.ISO_8601_DATE);
        }
    }

    public static class DateTimePicker extends DateTimeCFType implements HostType {
        @Override
        public String getKey() {
            return SYSTEM + "datetime";
        }

        @Override
        public Date getSingularObjectFromString(String string) throws FieldValidationException {
            return string == null || string.trim().isEmpty() ? null
                    : parse(string, DateTimeStyle.DATE_TIME_PICKER, DateTimeStyle.ISO_8601_DATE_TIME);
        }

        @Override
        public String getStringFromSingularObject(Date singularObject) {
            return format(singularObject, DateTimeStyle.DATE_TIME_PICKER);
        }

        @Override
        public Object fromInput(StandinCustomField field, String[] values, String[] childValues) throws FieldValidationException {
            Date date = getSingularObjectFromString(first(values));
            return date == null ? null : new java.sql.Timestamp(date.getTime());
        }

        @Override
        public String asText(Object value) {
            return format((Date) value, DateTimeStyle.ISO_8601_DATE_TIME);
        }
    }

    public static class UserPicker extends UserCFType implements HostType {
        private final Fields fields;

        UserPicker(Fields fields) {
            this.fields = fields;
        }

        @Override
        public String getKey() {
            return SYSTEM + "userpicker";
        }

        @Override
        public ApplicationUser getSingularObjectFromString(String string) throws FieldValidationException {
            if (string == null || string.trim().isEmpty()) {
                return null;
            }
            ApplicationUser user = fields.findUser(string.trim());
            if (user == null) {
                throw new FieldValidationException("User '" + string + "' was not found in the system.");
            }
            return user;
        }

        @Override
        public String getStringFromSingularObject(ApplicationUser singularObject) {
            return singularObject == null ? null : singularObject.getName();
        }

        @Override
        public Object fromInput(StandinCustomField field, String[] values, String[] childValues) throws FieldValidationException {
            return getSingularObjectFromString(first(values));
        }

        @Override
        public String asText(Object value) {
            return value == null ? null : ((ApplicationUser) value).getName();
        }
    }

    /**
     * Jira's select type is a SelectCFType, but this class extends no type class, so code that
     * tests for SelectCFType does not match it here.
     */
    public static class Select implements MultipleCustomFieldType<Option, Option>, HostType {
        private final Fields fields;

        Select(Fields fields) {
            this.fields = fields;
        }

        @Override
        public String getKey() {
            return SYSTEM + "select";
        }

        @Override
        public Option getSingularObjectFromString(String string) throws FieldValidationException {
            Option option = fields.findOption(string);
            if (option == null) {
                throw new FieldValidationException("Option '" + string + "' does not exist.");
            }
            return option;
        }

        @Override
        public String getStringFromSingularObject(Option singularObject) {
            return singularObject == null ? null : singularObject.getOptionId().toString();
        }

        @Override
        public Object fromInput(StandinCustomField field, String[] values, String[] childValues) throws FieldValidationException {
            String value = first(values);
            return value == null || "-1".equals(value) ? null : field.option(field.getOptions(), value);
        }

        @Override
        public String asText(Object value) {
            return value == null ? null : ((Option) value).getValue();
        }
    }

    public static class MultiSelect extends AbstractMultiCFType<Option>
            implements MultipleCustomFieldType<Collection<Option>, Option>, HostType {
        private final Select select;

        MultiSelect(Fields fields) {
            this.select = new Select(fields);
        }

        @Override
        public String getKey() {
            return SYSTEM + "multiselect";
        }

        @Override
        public Option getSingularObjectFromString(String string) throws FieldValidationException {
            return select.getSingularObjectFromString(string);
        }

        @Override
        public String getStringFromSingularObject(Option singularObject) {
            return select.getStringFromSingularObject(singularObject);
        }

        @Override
        public Object fromInput(StandinCustomField field, String[] values, String[] childValues) throws FieldValidationException {
            List<Option> options = new ArrayList<>();
            for (String v : values == null ? new String[0] : values) {
                if (v != null && !v.trim().isEmpty() && !"-1".equals(v.trim())) {
                    options.add(field.option(field.getOptions(), v.trim()));
                }
            }
            return options.isEmpty() ? null : options;
        }

        @Override
        public String asText(Object value) {
            return value == null ? null : Fields.text(value);
        }
    }

    public static class Cascading extends CascadingSelectCFType implements MultipleCustomFieldType<Map<String, Option>, Option>, HostType {
        @Override
        public String getKey() {
            return SYSTEM + "cascadingselect";
        }

        @Override
        public Option getSingularObjectFromString(String string) throws FieldValidationException {
            // Always throws here, whereas Jira's cascading type reads an option id from the
            // string; values of this type come in only through fromInput.
            throw new FieldValidationException("A cascading select value has two levels");
        }

        @Override
        public String getStringFromSingularObject(Option singularObject) {
            return singularObject == null ? null : singularObject.getOptionId().toString();
        }

        @Override
        public Object fromInput(StandinCustomField field, String[] values, String[] childValues) throws FieldValidationException {
            String parentValue = first(values);
            if (parentValue == null || "-1".equals(parentValue)) {
                return null;
            }
            Map<String, Option> value = new HashMap<>();
            Option parent = field.option(field.getOptions(), parentValue);
            value.put(null, parent);
            String childValue = first(childValues);
            if (childValue != null && !"-1".equals(childValue)) {
                value.put("1", field.option(parent.getChildOptions(), childValue));
            }
            return value;
        }

        @Override
        @SuppressWarnings("unchecked")
        public String asText(Object value) {
            if (value == null) {
                return null;
            }
            Map<String, Option> map = (Map<String, Option>) value;
            return map.get(null) + (map.get("1") == null ? "" : " - " + map.get("1"));
        }
    }

    public static class SprintType implements CustomFieldType<Collection<Sprint>, Sprint>, HostType {
        private final Fields fields;

        SprintType(Fields fields) {
            this.fields = fields;
        }

        @Override
        public String getKey() {
            return "com.pyxis.greenhopper.jira:gh-sprint";
        }

        @Override
        public Sprint getSingularObjectFromString(String string) throws FieldValidationException {
            Sprint sprint = fields.findSprint(string);
            if (sprint == null) {
                throw new FieldValidationException("Sprint '" + string + "' does not exist.");
            }
            return sprint;
        }

        @Override
        public String getStringFromSingularObject(Sprint singularObject) {
            return singularObject == null ? null : singularObject.getId().toString();
        }

        @Override
        public Object fromInput(StandinCustomField field, String[] values, String[] childValues) throws FieldValidationException {
            List<Sprint> sprints = new ArrayList<>();
            for (String v : values == null ? new String[0] : values) {
                if (v != null && !v.trim().isEmpty()) {
                    sprints.add(getSingularObjectFromString(v.trim()));
                }
            }
            return sprints.isEmpty() ? null : sprints;
        }

        @Override
        public String asText(Object value) {
            return value == null ? null : Fields.text(value);
        }
    }
}
