/*
 * Holds a fixed, in-memory set of named XML script documents for each provider and serves them by
 * name without regard to case. A static initializer builds one provider table, registered under
 * JSON, that maps upper-cased file-style names such as SYS_TABLES.RSD to script text. Callers get
 * an instance through forProvider or forJson, which point it at that provider's table, and then
 * query it with getScript, hasScript or getScriptNames. Every catalog for a known provider reads
 * the same shared static table. A catalog for an unknown provider keeps its own empty table and
 * answers every lookup with null.
 */
package LanlaDor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Read-only view over one provider's script table. The constructor is private, so the static
 * factories are the only way to obtain an instance.
 */
public class ScriptCatalog {

	/**
	 * Table this instance searches. It starts empty, and forProvider replaces it with the
	 * provider's shared table when the provider is known. Keys are expected in upper case because
	 * getScript upper-cases the requested name before the lookup.
	 */
	private Hashtable<String, String> scripts;
	/**
	 * Maps an upper-cased provider name to that provider's script table. Only the static
	 * initializer below fills it, so its contents are fixed once the class is loaded. Hashtable
	 * rejects null keys and values, so every stored name and script is non-null.
	 */
	private static Hashtable<String, Hashtable<String, String>> providers = new Hashtable<String, Hashtable<String, String>>();

	static {
		// The JSON table is registered before it is filled. The map holds a reference to it, so
		// the puts that follow land in the registered table.
		Hashtable<String, String> host = new Hashtable<String, String>();
		// Upper-cased with the default locale, the same conversion hasProvider and forProvider
		// apply to the names they are given.
		providers.put("JSON".toUpperCase(), host);

		// Connection test: the script declares no inputs or columns and only calls
		// jsonproviderTestConnection, with its output named toout.
		host.put("SYS_CONNECT.RSD", "<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" + 
				"  <api:info title=\"sys_connect\"" +
				" desc=\"This is a system table that allows you to test a connection.\">" +
				"  </api:info>" +
				"  <api:call op=\"jsonproviderTestConnection\" out=\"toout\" />" +
				"</api:script>");
		// Generic data table with a wildcard input, so table-specific inputs pass through
		// alongside TableName. Only the GET branch does work: it sets method to GET and pushes
		// each result of jsonproviderGet. The POST, MERGE and DELETE branches each throw code 500,
		// so inserts, updates and deletes made through this script fail with the message in their
		// throw.
		host.put("SYS_DATA.RSD", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" + 
			"  <api:info title=\"sys_data\" desc=\"This is a system table that provides data from an JSON Document. Normally you do not use this table directly. It is used when you access data from JSON services.\">" + 
			"    <input name=\"*\"         desc=\"Input varies depending on the table.\" />" + 
			"    <input name=\"TableName\" desc=\"The name of the table.\" />    " +
			"  </api:info>" + 
			"  <api:script method=\"GET\">" + 
			"    <api:set attr=\"method\" value=\"GET\" />" + 
			"    <api:call op=\"jsonproviderGet\">" +
			"      <api:push />" +
			"    </api:call>" +
			"  </api:script>" + 
			"  <!-- To add support for INSERTS please see the Customizing Schemas -> INSERT Execution page within the help for further information and examples. -->" + 
			"  <api:script method=\"POST\">" + 
			"    <api:throw code=\"500\" desc=\"Inserts are currently only supported using custom scripts. To add support for INSERT, please see the Modeling JSON Data -> Customizing Schemas -> INSERT Execution page within the product documentation for further information and examples.\" />" + 
			"  </api:script>" + 
			"  <!-- To add support for UPDATES please see the Customizing Schemas -> UPDATE Execution page within the help for further information and examples. -->" + 
			"  <api:script method=\"MERGE\">" + 
			"    <api:throw code=\"500\" desc=\"Updates are currently only supported using custom scripts. To add support for UPDATE, please see the Modeling JSON Data -> Customizing Schemas -> UPDATE Execution page within the product documentation for further information and examples.\" />" + 
			"  </api:script>" + 
			"  <!-- To add support for DELETES please see the Customizing Schemas -> DELETE Execution page within the help for further information and examples. -->" + 
			"  <api:script method=\"DELETE\">" + 
			"    <api:throw code=\"500\" desc=\"Deletes are currently only supported using custom scripts. To add support for DELETE, please see the Modeling JSON Data -> Customizing Schemas -> UPDATE Execution page within the product documentation for further information and examples.\" />" + 
			"  </api:script>" + 
			"</api:script>");

		// Disconnect passes the caller's input (_input) to jsonproviderDisconnect and pushes what
		// that call returns.
		host.put("SYS_DISCONNECT.RSD", 
				"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
				"  <api:info title=\"Sys_Disconnect\"" +
				" desc=\"This is a system table that allows you to disconnect a connection.\">" +
				"  </api:info>" +
				"  <api:call op=\"jsonproviderDisconnect\" input=\"_input\">" + 
				"    <api:push />" +
				"  </api:call>" +
				"</api:script>");

		// Index listing, written in the rsb namespace rather than api. It declares the index
		// columns and a TableName input, then pushes the rows that coreListIndexes produces.
		// IsUnique and IsPrimary are typed boolean; the other columns carry no type.
		host.put("SYS_INDEXES.RSD", 
				"<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
				"  <rsb:info title=\"Sys_Indexes\"" +
				" description=\"This is a system table that lists the indexes of the table.\">" +
				"    <attr name=\"IndexName\"                    desc=\"The name of the index.\" />" +
				"    <attr name=\"ColumnName\"                   desc=\"The name of the column.\" />" +
				"    <attr name=\"CatalogName\"                  desc=\"The name of the catalog.\" />" +
				"    <attr name=\"SchemaName\"                   desc=\"The name of the schema.\" />" +
				"    <attr name=\"TableName\"                    desc=\"The name of the table.\" />" +
				"    <attr name=\"IsUnique\"   xs:type=\"boolean\" desc=\"Indicates whether the index value is unique.\"/>" +
				"    <attr name=\"IsPrimary\"  xs:type=\"boolean\" desc=\"Indicates whether the column is primary key.\"  />" +
				"    <attr name=\"Type\"                         desc=\"The type of the column.\" />" +
				"    <attr name=\"SortOrder\"                    desc=\"The order used in the collation of the index.\" />" +
				"    " +
				"    <input name=\"TableName\" desc=\"The name of the table to list indexes for.\" />" +
				"  </rsb:info>" +
				"  <rsb:push op=\"coreListIndexes\" />" +
				"</rsb:script>");
		// Column metadata for the table named by TableName. Each item that
		// jsonproviderSysTableColumns outputs as column is pushed as a row with the declared
		// attrs, with IsKey and IsReadOnly typed boolean.
		host.put("SYS_TABLECOLUMNS.RSD", 
				"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" + 
				"  <api:info title=\"sys_tablecolumns\" desc=\"This scripts lists the table columns.\">" + 
				"    <attr  name=\"ColumnName\"                       desc=\"The name of the column.\" />" + 
				"    <attr  name=\"IsKey\"          xs:type=\"boolean\" desc=\"Whether or not the column is a key.\" />" + 
				"    <attr  name=\"SystemDataType\"                   desc=\"The datatype of the column.\" />" + 
				"    <attr  name=\"IsReadOnly\"     xs:type=\"boolean\" desc=\"Whether or not the column is read-only.\" />" + 
				"    <attr  name=\"Description\"                      desc=\"The description of the column.\" />" + 
				"    <input name=\"TableName\"                        desc=\"The name of the table to describe.\" />" + 
				"  </api:info>" + 
				"  <api:call op=\"jsonproviderSysTableColumns\" out=\"column\">" + 
				"    <api:push item=\"column\" />" + 
				"  </api:call>" + 
				"</api:script>");
		// Table list: each table item from jsonproviderSysTables becomes one row with Id,
		// SchemaName, CatalogName, TableType# and TableName.
		host.put("SYS_TABLES.RSD", 
				"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
				"  <api:info title=\"sys_tables\" desc=\"This lists the available tables.\">" +
				"    <attr name=\"Id\" />" +
				"    <attr name=\"SchemaName\" />" +
				"    <attr name=\"CatalogName\" />" +
				"    <attr name=\"TableType#\" />" +
				"    <attr name=\"TableName\"   desc=\"The name of the table.\" />" +
				"  </api:info>" +
				"  <api:call op=\"jsonproviderSysTables\" out=\"table\">" +
				"    <api:push item=\"table\" />" +
				"  </api:call>" +
				"</api:script>");

		// Schema generation: TableName is the only required input, and Method defaults to GET. By
		// the declared parameters, the schema goes to FileName when WriteToFile is true. When
		// WriteToFile is false it goes to FileStream if a stream is given, and otherwise comes
		// back as base64 FileData. The script itself just pushes whatever jsonproviderCreateSchema
		// returns.
		host.put("CREATESCHEMA.RSB", 
			"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" +
			"  <api:info title=\"CreateSchema\" desc=\"Creates a schema file for the table.\">" +
			"    <input  name=\"TableName\"    required=\"True\"                                   desc=\"The name of the table.\" />" +
			"    <input  name=\"URI\"                                                            desc=\"The Uniform Resource Identifier (URI) of the JSON resource.\" />" +
			"    <input  name=\"JSONFormat\"                                                     desc=\"The format of the JSON document. Valid values are: JSON, JSONRows, and LDJSON.\" />" +
			"    <input  name=\"JSONPath\"                                                       desc=\"The JSONPath of an element that repeats at the same height within the JSON document (used to split the document into multiple rows).\" />" +
			"    <input  name=\"WriteToFile\"                                                    desc=\"Whether to write to an output file or not. Defaults to true, must be set to false to write to FileStream or FileData.\" />" +
			"    <input  name=\"FileName\"                                                       desc=\"The complete schema file name of the generated schema.\" />" +
			"    <input  name=\"FileStream\"                                 streamoutput=\"true\" desc=\"Stream to write the schema to. Only used if WriteToFile=false.\" />" +
			"    <input  name=\"Method\"                       default=\"GET\"                     desc=\"The HTTP method to use when retrieving data.\" />" +
			"    <input  name=\"ContentType\"                                                    desc=\"The Content-Type header to send with PostData, if any is provided.\" />" +
			"    <input  name=\"Data\"                                                           desc=\"The data to send in the HTTP request body.\" />" +
			"    <output name=\"Result\"                                                         desc=\"Returns Success or Failure.\" />" +
			"    <output name=\"FileData\"                                                       desc=\"The content of the schema encoded as base64. Only returned if WriteToFile=false and FileStream is not provided.\" />" +
			"  </api:info>" +
			"  <api:call op=\"jsonproviderCreateSchema\">" +
			"    <api:push />" +
			"  </api:call>" +
			"</api:script>");





		// Access token exchange. Each api:check copies AccessType, Scope or AccessToken from the
		// caller's input into an OAuthParam attribute only when that input is present, so an
		// absent input adds no parameter. The script then sets operation to GetOAuthAccessToken
		// and pushes the toout item from utiladoCloudOAuth, called with ignoreprefix ggl. By their
		// descriptions, the inputs between the v1 markers apply only to OAuth 1.0.
		host.put("GETOAUTHACCESSTOKEN.RSB", 
				"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" + 
				"  <api:info title=\"GetOAuthAccessToken\" desc=\"Obtains the OAuth access token to be used for authentication with data sources using OAuth.\">" + 
				"    <input  name=\"Other_Options\"                                                                    desc=\"Other options to control behavior of OAuth.\" />" + 
				"    <!-- v1 -->" + 
				"    <input  name=\"Cert\"                                                                             desc=\"Path for a personal certificate .pfx file. Only available for OAuth 1.0.\" />" + 
				"    <input  name=\"Cert_Password\"                                                                    desc=\"Personal certificate password. Only available for OAuth 1.0.\" />" + 
				"    <input  name=\"AuthToken\"                                                                        desc=\"The request token returned by GetOAuthAuthorizationUrl. Available only for OAuth 1.0.\" />" + 
				"    <input  name=\"AuthKey\"                                                                          desc=\"The request secret key returned by GetOAuthAuthorizationUrl. Available only for OAuth 1.0.\" />" + 
				"    <input  name=\"AuthSecret\"                                                                       desc=\"The legacy name for AuthKey, included for compatibility.\" />" + 
				"    <input  name=\"Sign_Method\"            values=\"HMAC-SHA1,PLAINTEXT\"          default=\"HMAC-SHA1\" desc=\"The signature method used to calculate the signature for OAuth 1.0.\" />" + 
				"    <!-- end v1 -->" + 
				"    <input  name=\"GrantType\"              values=\"CODE,PASSWORD,CLIENT,REFRESH\"                     desc=\"Authorization grant type. Only available for OAuth 2.0.\" />" + 
				"    <input  name=\"Post_Data\"                                                                        desc=\"The post data to submit, if any.\" />" + 
				"    <input  name=\"AuthMode\"               values=\"APP, WEB\"                     default=\"WEB\"       desc=\"The type of authentication mode to use.\" />" + 
				"    <input  name=\"Verifier\"                                                                         desc=\"The verifier code returned by the data source after permission for the app to connect has been granted.  WEB AuthMode only.\" />" + 
				"    <input  name=\"Scope\"                                                                            desc=\"The scope of access to the APIs.  By default, access to all APIs used by this data provider will be specified.\" />" + 
				"    <input  name=\"CallbackURL\"                                                                      desc=\"This field determines where the response is sent. \" />" + 
				"    <input  name=\"Prompt\"                                                                           desc=\"This field indicates the prompt to present the user. It accepts one of the following values: NONE, CONSENT, SELECT ACCOUNT. The default is SELECT_ACCOUNT, so a given user will be prompted to select the account to connect to. If it is set to CONSENT, the user will see a consent page every time, even if they have previously given consent to the application for a given set of scopes. Lastly, if it is set to NONE, no authentication or consent screens will be displayed to the user.\"  default=\"SELECT_ACCOUNT\"/>" + 
				"    <input  name=\"AccessType\"                                                                       desc=\"This field indicates if your application needs to access a Google API when the user is not present at the browser. This parameter defaults to ONLINE. If your application needs to refresh access tokens when the user is not present at the browser, then use OFFLINE. This will result in your application obtaining a refresh token the first time your application exchanges an authorization code for a user.\" />" + 
				"    <input  name=\"State\"                                                                            desc=\"This field indicates any state that may be useful to your application upon receipt of the response. Your application receives the same value it sent, as this parameter makes a round-trip to Google authorization server and back. Uses include redirecting the user to the correct resource in your site, using nonces, and mitigating cross-site request forgery.\" />" + 
				"    <output name=\"OAuthAccessToken\"                                                                 desc=\"The authentication token returned from Google. This can be used in subsequent calls to other operations for this particular service.\" />" + 
				"    <output name=\"OAuthAccessTokenSecret\"                                                           desc=\"The OAuth access token secret.\" />" + 
				"    <output name=\"OAuthRefreshToken\"                                                                desc=\"A token that may be used to obtain a new access token.\" />" + 
				"    <output name=\"ExpiresIn\"                                                                        desc=\"The remaining lifetime on the access token.\" />" + 
				"    <output name=\"*\"                                                                                desc=\"Other outputs that may be returned by the data source.\" />" + 
				"  </api:info>" + 
				"  <api:check attr=\"_input.AccessType\">" + 
				"    <api:set attr=\"OAuthParam:access_type\" value=\"[_input.AccessType]\" />" + 
				"  </api:check>" + 
				"  <api:check attr=\"_input.Scope\">" + 
				"    <api:set attr=\"OAuthParam:scope\" value=\"[_input.Scope]\" />" + 
				"  </api:check>" + 
				"  <api:check attr=\"_input.AccessToken\">" + 
				"    <api:set attr=\"OAuthParam:access_token\" value=\"[_input.AccessToken]\" />" + 
				"  </api:check>" + 
				"  <api:set attr=\"operation\" value=\"GetOAuthAccessToken\" />" + 
				"  <api:call op=\"utiladoCloudOAuth\" out=\"toout\" ignoreprefix=\"ggl\">" + 
				"    <api:push item=\"toout\" />" + 
				"  </api:call>" + 
				"</api:script>");

		// Authorization URL request. It copies AccessType and Scope conditionally, as the access
		// token script does, but has no AccessToken check. It fixes response_type to CODE and sets
		// Operation (capitalized here) to GetOAuthAuthorizationURL before calling the same
		// utiladoCloudOAuth operation.
		host.put("GETOAUTHAUTHORIZATIONURL.RSB", 
				"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" + 
				"  <api:info title=\"GetOAuthAuthorizationURL\" desc=\"Obtains the OAuth authorization URL used for authentication with data sources using OAuth.\">" + 
				"    <!-- v1 -->" + 
				"    <input  name=\"Cert\"                                                            desc=\"Path for a personal certificate .pfx file. Only available for OAuth 1.0.\" />" + 
				"    <input  name=\"Cert_Password\"                                                   desc=\"Personal certificate password. Only available for OAuth 1.0.\" />" + 
				"    <input  name=\"Sign_Method\"    values=\"HMAC-SHA1,PLAINTEXT\" default=\"HMAC-SHA1\" desc=\"The signature method used to calculate the signature for OAuth 1.0.\" />" + 
				"    <!-- end v1 -->" + 
				"    <input  name=\"Scope\"                                                           desc=\"The scope of access to the APIs.  By default, access to all APIs used by this data provider will be specified.\" />" + 
				"    <input  name=\"CallbackURL\"                                                     desc=\"The URL the user will be redirected to after authorizing your application.\" />" + 
				"    <input  name=\"Prompt\"                                                          desc=\"This field indicates the prompt to present the user. It accepts one of the following values: NONE, CONSENT, SELECT ACCOUNT. The default is SELECT_ACCOUNT, so a given user will be prompted to select the account to connect to. If it is set to CONSENT, the user will see a consent page every time, even if they have previously given consent to the application for a given set of scopes. Lastly, if it is set to NONE, no authentication or consent screens will be displayed to the user.\"  default=\"SELECT_ACCOUNT\"/>" + 
				"    <input  name=\"AccessType\"                                                      desc=\"This field indicates if your application needs to access a Google API when the user is not present at the browser. This parameter defaults to ONLINE. If your application needs to refresh access tokens when the user is not present at the browser, then use OFFLINE. This will result in your application obtaining a refresh token the first time your application exchanges an authorization code for a user.\" />" + 
				"    <input  name=\"State\"                                                           desc=\"This field indicates any state that may be useful to your application upon receipt of the response. Your application receives the same value it sent, as this parameter makes a round-trip to the Google authorization server and back. Possible uses include redirecting the user to the correct resource in your site, using nonces, and mitigating cross-site request forgery.\" />" + 
				"    <input  name=\"Other_Options\"                                                   desc=\"Other options to control the behavior of OAuth.\" />" + 
				"    <output name=\"AuthToken\"                                                       desc=\"The authorization token, passed into the GetOAuthAccessToken stored procedure.\" />" + 
				"    <output name=\"AuthKey\"                                                         desc=\"The authorization secret token, passed into the GetOAuthAccessToken stored procedure.\" />" + 
				"    <output name=\"AuthSecret\"                                                      desc=\"A legacy name used for AuthKey, accepted for compatibility.\" />" + 
				"    <output name=\"URL\"                                                             desc=\"The URL to complete user authentication.\" />" + 
				"  </api:info>" + 
				"  <api:check attr=\"_input.AccessType\">" + 
				"    <api:set attr=\"OAuthParam:access_type\" value=\"[_input.AccessType]\" />" + 
				"  </api:check>" + 
				"  <api:check attr=\"_input.Scope\">" + 
				"    <api:set attr=\"OAuthParam:scope\" value=\"[_input.Scope]\" />" + 
				"  </api:check>" + 
				"  <api:set attr=\"response_type\" value=\"CODE\" />" + 
				"  <api:set attr=\"Operation\" value=\"GetOAuthAuthorizationURL\" />" + 
				"  <api:call op=\"utiladoCloudOAuth\" out=\"toout\" ignoreprefix=\"ggl\">" + 
				"    <api:push item=\"toout\" />" + 
				"  </api:call>" + 
				"</api:script>");

		// File listing in the rsb namespace, filtered by an optional Mask such as *.json, with
		// rows pushed from utiladoListFiles. By its declaration, CreatedAt is -1 when the storage
		// has no creation time.
		host.put("LISTFILES.RSB", 
				"<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
				"   <rsb:info title=\"ListFiles\" desc=\"List files from a local or cloud storage.\">" +
				"     <input   name=\"Mask\"           xs:type=\"string\"   desc=\"Filter mask value. Ex: '*.json'\"                                                                                   />" +
				"     <output  name=\"FileName\"       xs:type=\"string\"   desc=\"Returns the file name.\"                                                                                            />" +
				"     <output  name=\"LastModified\"   xs:type=\"long\"     desc=\"Returns the unix timestamp when this file was last modified.\"                                                      />" +
				"     <output  name=\"CreatedAt\"      xs:type=\"long\"     desc=\"Returns the unix timestamp when this file was created. Returns -1 when the storage does not support this field.\"   />" +
				"     <output  name=\"URI\"            xs:type=\"string\"   desc=\"Returns the URI.\"                                                                                                  />" +
				"   </rsb:info>" +
				"   <rsb:push op=\"utiladoListFiles\" />" +
				" </rsb:script>" );


		// Refresh reuses the access token operation. It fixes grant_type to REFRESH, authmode to
		// WEB and Operation to GetOAuthAccessToken, and OAuthRefreshToken is its only required
		// input.
		host.put("REFRESHOAUTHACCESSTOKEN.RSB", 
				"<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/other?v1\">" + 
				"  <api:info title=\"RefreshOAuthAccessToken\" desc=\"Exchanges a refresh token for a new access token.\">" + 
				"    <input  name=\"OAuthRefreshToken\"      required=\"true\" desc=\"The refresh token returned from the original authorization code exchange.\" />" + 
				"    <output name=\"OAuthAccessToken\"                       desc=\"The authentication token returned from the data source. This can be used in subsequent calls to other operations for this particular service.\" />" + 
				"    <output name=\"OAuthAccessTokenSecret\"                 desc=\"The new OAuthAccessTokenSecret returned from the service.\" />" + 
				"    <output name=\"OAuthRefreshToken\"                      desc=\"The authentication token returned from the data source. This can be used in subsequent calls to other operations for this particular service.\" />" + 
				"    <output name=\"ExpiresIn\"                              desc=\"The remaining lifetime on the access token.\" />" + 
				"  </api:info>" + 
				"  <api:set attr=\"grant_type\" value=\"REFRESH\" />" + 
				"  <api:set attr=\"authmode\" value=\"WEB\" />" + 
				"  <api:set attr=\"Operation\" value=\"GetOAuthAccessToken\" />" + 
				"  <api:call op=\"utiladoCloudOAuth\" out=\"toout\" ignoreprefix=\"ggl\">" + 
				"    <api:push item=\"toout\" />" + 
				"  </api:call>" + 
				"</api:script>");


		// Hidden license activation. This script and the trial installer below both push
		// coreInstallLicense. They differ only in their declared inputs: ProductKey here, Name and
		// Email there, with FileLocation required in both.
		host.put("SYS_ACTIVATELICENSE.RSB",
				"<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
				"  <rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\">" +
				"    <input name=\"ProductKey\"   required =\"true\"     desc=\"The product key to be activated.\"/>" +
				"    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
				"  </rsb:info>" +
				"  <rsb:push op=\"coreInstallLicense\"/>" +
				"</rsb:script>");

		// Hidden procedure that pushes coreClearMetadataCache. Its values list limits CacheType to
		// All or one metadata kind, and Name, by its description, is a table or procedure name.
		host.put("SYS_CLEARMETADATACACHE.RSB",
				"<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
				"  <rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\">" +
				"    <input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" />" +
				"    <input name=\"Name\" desc=\"The table or procedure name.\"/>" +
				"  </rsb:info>" +
				"  <rsb:push op=\"coreClearMetadataCache\"/>" +
				"</rsb:script>");

		// Hidden trial license installer that calls the same operation as the activation script
		// above, with user details in place of a product key.
		host.put("SYS_INSTALLTRIALLICENSE.RSB",
				"<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
				"  <rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\">" +
				"    <input name=\"Name\"         required =\"true\"     desc=\"The user name.\"/>" +
				"    <input name=\"Email\"        required =\"true\"     desc=\"The user email address.\"/>" +
				"    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
				"  </rsb:info>" +
				"  <rsb:push op=\"coreInstallLicense\"/>" +
				"</rsb:script>");


		// Internal extension column list. It declares one NextPageToken string column of size 255,
		// flagged as an api_call extension, and calls no operation.
		host.put("SYS_EXTENSIONCOLUMNS.RSD",
				"<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
				"  <rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\">" +
				"    <attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" />" +
				"  </rsb:info>" +
				"</rsb:script>");
	}

	/**
	 * Gives each new instance its own empty table, so a catalog for an unknown provider still
	 * answers lookups instead of failing on a null table.
	 */
	private ScriptCatalog() {
		this.scripts = new Hashtable<String, String>();
	}

	/**
	 * Returns the script text for a name matched without regard to case, or null when the name is
	 * null, empty or not in this catalog. For example, sys_tables.rsd becomes SYS_TABLES.RSD and
	 * returns the table-listing script. SYS_TABLES with no suffix returns null, because the suffix
	 * is part of the key.
	 */
	public String getScript(String script) {
		String ret = null;
		// Null and empty names skip the lookup, since calling toUpperCase on null would throw and
		// no stored key is empty.
		if (script != null && script.length() > 0) {
			// Upper-cased in the root locale, so letters like 'i' map to the stored key under any
			// default locale.
			String upperCase = script.toUpperCase(Locale.ROOT);
			// Keys are stored in upper case, so this exact-match lookup is what makes the search
			// case-insensitive.
			if (scripts.containsKey(upperCase)) {
				ret = scripts.get(upperCase);
			}
		}
		return ret;
	}

	/**
	 * True exactly when getScript would return text, so the same null, empty and case rules apply.
	 */
	public boolean hasScript(String script) {
		return getScript(script) != null;
	}
	
	/**
	 * Copies the current keys into an array sized from the table. The names follow Hashtable's
	 * enumeration order, which is neither insertion order nor alphabetical, and an empty catalog
	 * gives a zero-length array.
	 */
	public String[] getScriptNames() {
		Enumeration<String> names = scripts.keys();
		String[] ret = new String[scripts.size()];
		int i = 0;
		// Each enumerated key fills the next slot. The shared tables are not changed after the
		// static initializer, so the count of keys matches the array length.
		while (names.hasMoreElements()) {
			ret[i++] = names.nextElement();
		}
		return ret;
	}

	/**
	 * Shortcut for JSON, the only provider the static initializer registers.
	 */
	public static ScriptCatalog forJson() throws JsonException {
		return forProvider("JSON");
	}

	/**
	 * Checks the registered provider names without regard to case, using the default locale. A
	 * null provider throws NullPointerException from toUpperCase.
	 */
	public static boolean hasProvider(String provider) {
		String upperCase = provider.toUpperCase();
		return providers.containsKey(upperCase);
	}

	/**
	 * Builds a catalog for the named provider, matched without regard to case. A known provider's
	 * catalog shares the static table rather than a copy, so every catalog for JSON sees the same
	 * entries. An unknown name gives a catalog with its own empty table, for which getScript
	 * returns null for every name and getScriptNames returns an empty array. A null provider
	 * throws NullPointerException.
	 */
	public static ScriptCatalog forProvider(String provider) throws JsonException {
		String upperCase = provider.toUpperCase();
		// Created before the lookup, so an unknown provider still gets a usable, empty catalog
		// rather than null.
		ScriptCatalog ret = new ScriptCatalog();
		if (providers.containsKey(upperCase)) {
			// Replaces the instance's empty table with the provider's shared table.
			ret.scripts = providers.get(upperCase);
		}
		return ret;
	}
}
