package com.garrobex.blend.filemanager;

/**
 * Holder for singleton download registry class.
 *
 */
class DownloadRegistryHolder
{
   /**
    * Created when this holder class is first loaded, which happens on the first getInstance call.
    */
   static final DownloadRegistry instance = new DownloadRegistry();
}
