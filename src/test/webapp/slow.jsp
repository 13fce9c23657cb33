<% Thread.sleep(4000); %>slow
