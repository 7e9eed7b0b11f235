package com.cyrelix.nea.core.mail;

import java.util.Properties;

/**
 * Robot email notification callback
 */
public interface RobotSession
{
   /**
    * Called with the robot's settings before handleObject is used.
    */
   public void init( Properties properties );  // init the email robot server

   /**
    * Subject and body are builders, so the implementation can append to them in place.
    */
   public void handleObject( int ownerId, int objId,
                             String robotAction, StringBuilder mailSubject,
                             StringBuilder mailBody );
}
