/*
 * Holds the string and number constants shared across the plugin, grouped into nested final holder
 * classes by purpose: field names and ids, keys of stored job records, message identifiers with
 * their description templates and colour types, operation parameter keys, and the attribute and
 * relation keys of exchanged data. No class here has behaviour; the private constructors keep the
 * outer and holder classes from being instantiated. Several literal values repeat across groups,
 * so code comparing a key from one group with data written under another still matches.
 */
package de.galmelin.jira.plugins.sol.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SolConstants {

    private SolConstants() {
    }

    /**
     * Being a compile-time constant, code branching on this flag is compiled with its value fixed,
     * so changing it needs a rebuild of every class that reads it.
     */
    public static final boolean DEVELOPMENT_BUILD = false; // Use only for development, otherwise false

    public static final String ADMIN_CONTEXT = "/secure/admin/";
    public static final String CWX_SOL_ACCOUNT = "cwx-sol-account";
    public static final String CWX_JIRA_USER = "cwx-jira-user";
    public static final String SLASH = "/";

    /**
     * 300000 ms is 300 seconds, that is five minutes between job runs.
     */
    public static final Integer JOB_INTERVAL_IN_MILLIS = 300000;

    public static final String REMOTE_FIELD_PREFIX = "remote_";
    /**
     * Two placeholders, name then id: formatting with "Open" and "3" gives "Open (id:3)".
     */
    public static final String DISPLAY_TEMPLATE = "%s (id:%s)";
    public static final String CUSTOM_FIELD_PREFIX = "customfield_";
    public static final String UNKNOWN = "unknown";
    public static final String DUMMY_PASSWORD = "**********";

    /**
     * Each field has a display name and a matching id; both spellings are kept so a field can be
     * referred to either way.
     */
    public static final class SolFields {
        public static final String FIELD_PROJECT_KEY_NAME = "Project Key";
        public static final String FIELD_PROJECT_KEY_ID = "projectKey";
        public static final String FIELD_TRANSITION_NAME = "WF Transition";
        public static final String FIELD_TRANSITION_ID = "wf_transition";
        public static final String FIELD_ISSUE_KEY_NAME = "Issue Key";
        public static final String FIELD_ISSUE_KEY_ID = "issueKey";
        public static final String FIELD_PARENT_ISSUE_KEY_NAME = "Parent Issue Key";
        public static final String FIELD_PARENT_ISSUE_KEY_ID = "parentIssueKey";
        public static final String FIELD_VELOCITY_NAME = "Velocity Evaluation";
        public static final String FIELD_VELOCITY_ID = "velocity_evaluation";

        /**
         * Lists all ten names and ids of the five fields above; it is unmodifiable, so adding to
         * it throws, and a new field constant must be added here by hand to be included.
         */
        public static final List<String> ALL_FIELDS = Collections.unmodifiableList(Arrays.asList(
        		FIELD_PROJECT_KEY_NAME, FIELD_PROJECT_KEY_ID, FIELD_TRANSITION_NAME, FIELD_TRANSITION_ID, 
        	    FIELD_ISSUE_KEY_NAME, FIELD_ISSUE_KEY_ID, FIELD_PARENT_ISSUE_KEY_NAME, FIELD_PARENT_ISSUE_KEY_ID,
        	    FIELD_VELOCITY_NAME, FIELD_VELOCITY_ID));
    }

    public static final class JobFields {

        public static final String ID = "id";
        public static final String JOB_ID = "jobId";
        public static final String JSON_DATA = "jsonData";
        public static final String SOL_EVENT_HANDLER_ID = "eventhandlerId";
        public static final String ISSUE_ID = "issueId";
        public static final String EVENT_DATE = "eventDate";
    }

    /**
     * Each IDENT_ value pairs with the DESCRIPTION_ template of the same suffix, and the TYPE_
     * values give a colour name for how a message is shown.
     */
    public static final class Messaging {
    	public static final String IDENT_ISSUE_CREATED_SUCCESSFULLY="ISSUE_CREATED_SUCCESSFULLY";
    	public static final String IDENT_ISSUE_UPDATED_SUCCESSFULLY="ISSUE_UPDATED_SUCCESSFULLY";
    	/**
    	 * The literal differs from the constant's name, so anything comparing stored identifiers
    	 * must use this value, not the name spelled out.
    	 */
    	public static final String IDENT_ISSUE_TRANSITIONED_SUCCESSFULLY="ISSUE_TRANSITION_SUCCESSFULLY";
    	public static final String IDENT_TASK_CREATED_SUCCESSFULLY="IDENT_TASK_CREATED_SUCCESSFULLY";
    	public static final String IDENT_ISSUE_CREATION_FAILED="ISSUE_CREATION_FAILED";
    	public static final String IDENT_ISSUE_UPDATE_FAILED="ISSUE_UPDATE_FAILED";
    	public static final String IDENT_ISSUE_TRANSITION_FAILED="ISSUE_TRANSITION_FAILED";
    	public static final String IDENT_TASK_CREATION_FAILED="IDENT_TASK_CREATION_FAILED";
    	public static final String IDENT_OPERATION_FAILED="IDENT_OPERATION_FAILED"; 
    	public static final String IDENT_ACCOUNT_ERROR="IDENT_ACCOUNT_ERROR"; 
    	
    	/**
    	 * Templates are filled with String.format; most take one value, and a template with no
    	 * placeholder ignores any argument given.
    	 */
    	public static final String DESCRIPTION_ISSUE_CREATED_SUCCESSFULLY="%s has been created successfully";
    	public static final String DESCRIPTION_ISSUE_UPDATED_SUCCESSFULLY="%s has been updated successfully";
    	public static final String DESCRIPTION_ISSUE_TRANSITIONED_SUCCESSFULLY="Status change of %s was successfully";
    	/**
    	 * Two placeholders in order: task name first, then event, for example "Creation of X task
    	 * for event Y was successful".
    	 */
    	public static final String DESCRIPTION_TASK_CREATED_SUCCESSFULLY="Creation of %s task for event %s was successful";
    	public static final String DESCRIPTION_ISSUE_CREATION_FAILED="Issue creation has failed";
    	public static final String DESCRIPTION_ISSUE_UPDATE_FAILED="Update of issue %s has failed";
    	public static final String DESCRIPTION_ISSUE_TRANSITION_FAILED="status change of %s has failed";
    	public static final String DESCRIPTION_TASK_CREATION_FAILED="Creation of %s task for event %s has failed";
    	public static final String DESCRIPTION_OPERATION_FAILED="Operation %s has failed. For Details see Jira logfile.";
    	public static final String DESCRIPTION_ACCOUNT_ERROR="account is unknown or disabled. Disabled accounts could be caused by an invalid app license ";    
   
    	
    	  
    	
    	/**
    	 * Colour names rather than severities are stored, so whatever renders a message uses these
    	 * values directly.
    	 */
    	public static final String TYPE_INFO="grey";
    	public static final String TYPE_ERROR="red";
    	public static final String TYPE_SUCCESS="green"; 
    	public static final String TYPE_WARNING="yellow";
    	
    }

    /**
     * Keys of an operation's parameters; MODE selects among AUTODETECT, SYNC and ASYNC values, and
     * EXTERNAL_PREFIX marks keys that come from outside.
     */
    public static final class Operations {

        public static final String AUTODETECT = "AUTODETECT";
        public static final String TRANSITION_ID = "transitionId";
        /**
         * These three values equal the ids in SolFields, so a parameter named here and a field
         * named there refer to the same key string.
         */
        public static final String ISSUE_KEY = "issueKey";
        public static final String PARENT_ISSUE_KEY = "parentIssueKey";
        public static final String FIELDS = "fields";
        public static final String EXTERNAL_PREFIX = "EXTERNAL_";
        public static final String MODE = "MODE";
        public static final String REMOTE_OBJECT_KEY = "OBJECTKEY";
        public static final String ISSUE_TYPE_ID = "issueTypeId";
        public static final String PROJECT_KEY = "projectKey";
        public static final String SYNC = "sync";
        public static final String ASYNC = "async";
    }

    /**
     * Keys of attribute and form data; "static final" and "final static" order mean the same in
     * Java.
     */
    public static final class Attribute {

        public static final String KEY = "key";
        public final static String ATTRIBUTE = "attribute";
        public final static String VALUE = "value";
        public final static String VALUEDESCRIPTION = "valuedescription";
        public final static String CHILD = "child";
        public final static String CHILDDESCRIPTION = "childdescription";
        public final static String POSITION = "position";
        public final static String TYPE = "type";
        public final static String TYPEDESCRIPTION = "typedescription";
        public final static String IDENTITY = "identity";
        public final static String DESCRIPTION = "description";
        public final static String STATUS = "status";
        public final static String ACTIONS = "actions";
        public final static String TITLE = "title";
        public final static String METHOD = "method";
        public final static String SOURCE = "source";
        public final static String LIST = "list";
        public final static String CONTROL = "control";
        public final static String ATTRIBUTEVALUES = "attributevalues";
        public final static String AUTOCOMPLETEURL = "autocompleteurl";
        public final static String VALUELIST = "valuelist";
        public static final String FORM = "form";
        public static final String RELATIONTYPES = "relationtypes";
        public static final String RELATIONS = "relations";
        public static final String DETAILRELATIONS = "detailrelations";
        public static final String DETAILATTRIBUTEVALUES = "detailattributevalues";
    }

    /**
     * Several keys here share their literal values with Attribute, so both name the same keys in
     * the exchanged data.
     */
    public static final class Relation {

        public static final String DETAILRELATIONS = "detailrelations";
        public static final String RELATIONS = "relations";
        public static final String KEY = "key";
        public static final String STATUS = "status";
        public static final String ROLE = "role";
        public static final String RELATEDOBJECTKEY = "relatedobjectkey";
        public static final String RELATEDOBJECTTYPE = "relatedobjecttype";
        public static final String RELATEDOBJECTIDENTITY = "relatedobjectidentity";
        public static final String RELATEDOBJECTTITLE = "relatedobjecttitle";
        public static final String RELATEDOBJECTDESCRIPTION = "relatedobjectdescription";
        public static final String RELATEDOBJECTINFO = "relatedobjectinfo";
        public static final String RELATEDOBJECTSTATUS = "relatedobjectstatus";
        public static final String ACTIONS = "actions";
        /**
         * Unlike the lowercase keys around it, this is an uppercase value placed under a relation
         * key rather than a key itself.
         */
        public static final String RELATION_HAS = "HAS";
    }

}
