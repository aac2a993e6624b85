// Stand-in for the help desk's requester form. The requester receiver only creates one per record;
// the requester's values go to the user API (SDPAPIUtil) as JSON instead.
package com.adventnet.servicedesk.setup.form;

public class MSPRequesterDefForm {
}
