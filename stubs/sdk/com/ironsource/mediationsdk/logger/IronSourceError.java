// Stand-in for the IronSource ad SDK (see IronSource): an error handed to its listeners.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
}
