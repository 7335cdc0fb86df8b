-- The server's database schema (H2). One table per entity class, named as the class; the id column is
-- <Class>Id; the other columns are the entity's defAttributes(). Applied at start when its tables are missing.

-- welroren.secpki.bo

-- welroren.workflow.bo

-- welroren.user.bo

-- welroren.mobile.bo

-- welroren.mobile.portal.bo

-- welroren.bo

-- welroren.forms.bo

-- welroren.pintan.bo, welroren.ca.certmanage.bo, welroren.archive.bo

-- welroren.secsignersigg
